/*
 * Builds the start screen under Robolectric and checks the label each start button shows and the
 * entries of the navigation drawer. buttonTitle turns a hidden button into the string "hidden", so
 * visible and hidden buttons compare alike; UpgradeTest reuses it for button2b.
 */
package com.velrilia.andTest;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * The label is read from the button's inner test_button_text2 view, and only when the button
     * is VISIBLE.
     */
    static String buttonTitle(ScrollingActivityStart start, int id) {
        View button = start.findViewById(id);
        return button.getVisibility() == View.VISIBLE ? ((TextView) button.findViewById(R.id.test_button_text2)).getText().toString() : "hidden";
    }

    @Test
    public void startScreenShowsItsButtonsAndDrawer() {
        // The flag is static and outlives a test, so it is cleared before setup; unpaid, button2b
        // stays hidden and the drawer ends with Upgrade.
        ScrollingActivityStart.removeAdsPurchased = false;
        ScrollingActivityStart start = Robolectric.buildActivity(ScrollingActivityStart.class).setup().get();

        assertEquals(start.getString(R.string.overview_uppercase), buttonTitle(start, R.id.button0));
        assertEquals(start.getString(R.string.start_monitor_title), buttonTitle(start, R.id.button1));
        assertEquals(start.getString(R.string.start_series_tests_title), buttonTitle(start, R.id.button2));
        assertEquals("hidden", buttonTitle(start, R.id.button2b));
        assertEquals(start.getString(R.string.start_system_information_title), buttonTitle(start, R.id.button3));

        ListView drawer = start.findViewById(R.id.left_drawer);
        assertEquals(11, drawer.getAdapter().getCount());
        assertEquals(start.getString(R.string.monitor_device), ((Map<?, ?>) drawer.getAdapter().getItem(4)).get("item"));
        assertEquals("Upgrade", ((Map<?, ?>) drawer.getAdapter().getItem(10)).get("item"));
    }
}
