/*
 * Checks what the launcher opens. With one device saved, it opens the main device screen, whose
 * list holds a single row with that device's name, UID and online text, and the no-device prompt
 * is gone. With nothing saved, the list is empty and the prompt is visible.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;

import org.junit.Test;

public class LaunchTest extends AppTestBase
{
    @Test
    public void launcherShowsTheSavedDevice() throws Exception
    {
        saveDevice("LBCM-000101-CAMAA");
        Activity main = launch();
        idle(500);

        assertEquals(DoorBellMainActivity.class, main.getClass());
        ListView list = main.findViewById(R.id.lv_device_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter with no convert view, so the check does not
        // depend on the ListView having been measured or laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Garden Camera", ((TextView) row.findViewById(R.id.tv_device_list_item_name)).getText().toString());
        assertEquals("LBCM-000101-CAMAA", ((TextView) row.findViewById(R.id.tv_device_list_item_uid)).getText().toString());
        assertEquals(mContext.getString(R.string.doorbell_main_device_online),
                ((TextView) row.findViewById(R.id.tv_dev_list_item_online_status)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layout_no_device_promopt).getVisibility());
    }

    @Test
    public void launcherWithoutDevicesShowsThePrompt() throws Exception
    {
        Activity main = launch();

        // No device was saved in this test, so the adapter must report zero rows.
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_device_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_device_promopt).getVisibility());
    }
}
