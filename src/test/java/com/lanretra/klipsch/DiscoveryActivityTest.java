/*
 * Starts DiscoveryActivity on a ready phone, waits for the repository's active device state, taps
 * the action-bar button, and checks that the list's second row is named Demo Subwoofer.
 */
package com.lanretra.klipsch;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.klipsch.data.DeviceRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.phoneReady();
    }

    @Test
    public void actionBarButtonAddsTheDemoSubwooferToTheList() throws Exception {
        final DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        final DeviceRepository repository = DeviceRepository.getInstance(activity);
        AppTestSupport.waitFor(() -> repository.getActiveDeviceState() != null);

        activity.findViewById(R.id.right_actionbar_button).performClick();
        final ListView list = activity.findViewById(R.id.discovery_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // The list builds its row views only in a layout pass, so it is measured and laid out at
        // 320 by 400 before getChildAt(1).
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        TextView name = list.getChildAt(1).findViewById(R.id.sub_name);
        assertEquals("Demo Subwoofer", name.getText().toString());
    }
}
