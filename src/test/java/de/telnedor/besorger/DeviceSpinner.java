package de.telnedor.besorger;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets spinners run their own code, as on a device: a selection set in code is reported after
 * the next layout, not at once as Robolectric's own shadow does.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
