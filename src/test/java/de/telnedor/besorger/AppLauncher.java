/*
 * Runs the app under Robolectric with native rendering on a German-language, 360 by 640 dp xhdpi
 * screen. It resets AppHost, starts example.Servers and lets AppHost start the app. It then saves
 * a PNG of the landing activity and prints its class name, the file's absolute path and the texts
 * visible in its window.
 */
package de.telnedor.besorger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a device would, with the servers' replacement, and saves a picture of the screen it lands on:
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		AppHost.reset();
		example.Servers.start();
		Activity screen = new AppHost().startApp();
		File png = AppHost.screenshot(screen, new File("target/screen.png"));
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println("Picture: " + png.getAbsolutePath());
		System.out.println("Texts: " + AppHost.visibleTexts(screen.getWindow().getDecorView()));
	}
}
