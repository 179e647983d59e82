/*
 * Checks that starting the app replaces a locally set TappX switch with the server's value. The
 * switch is set to true first, so only a value fetched at start can turn it false.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class TappXSwitchTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		Servers.start();
	}

	@Test
	public void theStartTakesTheTappXSwitchFromTheServer() throws Exception {
		SettingsHelper.setShowTappX(RuntimeEnvironment.getApplication(), true);
		new AppHost().startApp();
		// stubs/server/config.example/useTappX.txt holds 0
		AppHost.waitFor(() -> !SettingsHelper.getShowTappX(RuntimeEnvironment.getApplication()));
	}
}
