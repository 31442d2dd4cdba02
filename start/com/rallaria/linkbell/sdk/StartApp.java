package com.rallaria.linkbell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.firmware.FirmwareServer;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in Robolectric, its host here, the way Android starts it. The phone's saved device
 * list holds the simulated devices that are on the network (stubs/devices.json); the launcher intent of the
 * manifest brings up the application and its main screen, which is printed and, where native graphics loads,
 * written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        FirmwareServer.start();
        Context ctx = ApplicationProvider.getApplicationContext();
        DevListDatabaseHelper helper = new DevListDatabaseHelper(ctx);
        for (SimWorld.Device device : SimWorld.get().devices())
        {
            if (device.awaitingSetup)
            {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("devType", device.type);
            values.put("devName", device.name);
            values.put("uid", device.uid);
            values.put("userName", "admin");
            values.put("password", device.password);
            values.put("notification", 0);
            values.put("lockId", "");
            values.put("reserve2", device.notificationToken);
            values.put("msgToken", "");
            values.put("reserve3", device.fwVersionCode);
            values.put("productName", device.productName);
            values.put("modelName", device.modelName);
            values.put("pairedDevList", "[]");
            helper.insert(values);
        }
        helper.close();

        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        StringBuilder screen = new StringBuilder();
        screen.append("=== ").append(activity.getTitle()).append(" ===\n");
        ListView list = activity.findViewById(R.id.lv_device_list);
        ListAdapter adapter = list.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            View row = adapter.getView(i, null, list);
            String name = text(row, R.id.tv_device_list_item_name);
            screen.append(name.isEmpty() ? text(row, R.id.tx_station_name) : name).append(" | ")
                    .append(text(row, R.id.tv_device_list_item_uid)).append(" | ")
                    .append(text(row, R.id.tv_dev_list_item_online_status)).append('\n');
        }
        if (activity.findViewById(R.id.layout_no_device_promopt).getVisibility() == View.VISIBLE)
        {
            screen.append(ctx.getString(R.string.label_no_device)).append('\n');
        }
        System.out.print(screen);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE)
        {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getPath());
        }
    }

    private static String text(View row, int id)
    {
        TextView view = row.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
