/*
 * Saves each simulated device that is not awaiting setup, launches the app, then rebuilds the
 * device list screen as plain text from its adapters. Each row yields a name, UID and online
 * status, indented station cells follow when the row's grid is visible, and the no-device label is
 * added when its prompt shows. Under native graphics the whole window is also drawn to a PNG.
 */
package com.rallaria.linkbell.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallaria.easycamsdk.SimWorld;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here, the way Android starts it (AppTestBase.launch: the
 * manifest's launcher intent). The phone's saved device list holds the simulated devices that are on the network
 * (stubs/devices.json); the main screen is printed and, where native graphics loads, written to
 * target/start-screen.png.
 */
public class StartApp extends AppTestBase
{
    @Test
    public void start() throws Exception
    {
        // Saving runs before launch(), so the devices are already stored when the activity starts;
        // devices still awaiting setup are never saved.
        for (SimWorld.Device device : SimWorld.get().devices())
        {
            if (!device.awaitingSetup)
            {
                saveDevice(device.uid);
            }
        }
        Activity activity = launch();
        idle(1500);
        StringBuilder screen = new StringBuilder();
        screen.append("=== ").append(activity.getTitle()).append(" ===\n");
        ListView list = activity.findViewById(R.id.lv_device_list);
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter counts as zero rows, so only the no-device check below can add
        // lines.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            // Passing null as convertView makes the adapter build a fresh row for each position,
            // independent of which rows are on screen.
            View row = adapter.getView(i, null, list);
            String name = text(row, R.id.tv_device_list_item_name);
            // An empty device name falls back to the station name view; if both views are missing,
            // text() gives "" and the name column is blank.
            screen.append(name.isEmpty() ? text(row, R.id.tx_station_name) : name).append(" | ")
                    .append(text(row, R.id.tv_device_list_item_uid)).append(" | ")
                    .append(text(row, R.id.tv_dev_list_item_online_status)).append('\n');
            GridView grid = row.findViewById(R.id.GridView_device_list_item_station);
            // The loop stops one short of the grid's count, so the last cell is never printed:
            // with 4 cells, cells 0 to 2 are printed. A grid that is not VISIBLE prints nothing.
            for (int j = 0; grid.getVisibility() == View.VISIBLE && j < grid.getAdapter().getCount() - 1; j++)
            {
                View cell = grid.getAdapter().getView(j, null, grid);
                screen.append("    ").append(text(cell, R.id.tv_station_grid_item_name)).append(" | ")
                        .append(text(cell, R.id.tv_station_grid_item_online_status)).append('\n');
            }
        }
        if (activity.findViewById(R.id.layout_no_device_promopt).getVisibility() == View.VISIBLE)
        {
            // The printed text comes from the string resource, not from the prompt view's own
            // text.
            screen.append(mContext.getString(R.string.label_no_device)).append('\n');
        }
        System.out.print(screen);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE)
        {
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at exactly 720 by 1280 gives the view tree a size; views
            // that were never laid out have zero size and draw nothing.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory. FileOutputStream throws if
            // target does not exist, and the exception fails start().
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        }
    }

    private static String text(View row, int id)
    {
        TextView view = row.findViewById(id);
        // A view id missing from this row gives "" instead of throwing.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
