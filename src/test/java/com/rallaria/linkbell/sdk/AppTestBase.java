package com.rallaria.linkbell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.firmware.FirmwareServer;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The environment of the app's tests: the simulated devices, the firmware server and the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected Context mContext;

    @Before
    public void setUpWorld() throws Exception
    {
        // Robolectric keeps statics between tests but gives each test new app folders: FileProvider forgets its roots
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SimWorld.get().reset();
        FirmwareServer.start();
        mContext = ApplicationProvider.getApplicationContext();
    }

    /** Saves a simulated device in the app's device list, as the add flow leaves it. */
    protected void saveDevice(String uid)
    {
        SimWorld.Device device = SimWorld.get().device(uid);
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
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        helper.insert(values);
        helper.close();
    }

    /** Starts the app as Android does: the manifest's launcher intent. */
    protected Activity launch() throws Exception
    {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, intent);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle(300);
        return controller.get();
    }

    /** Runs the main looper for about ms of real time, so that background threads can post to it. */
    protected static void idle(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, for timeouts. */
    protected static void advance(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }
}
