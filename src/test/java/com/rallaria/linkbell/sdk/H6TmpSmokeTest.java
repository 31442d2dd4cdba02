package com.rallaria.linkbell.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.linkbell.sdk.activity.*;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H6TmpSmokeTest
{
    @Before
    public void setUp()
    {
        SimWorld.get().reset();
    }

    private void idle(long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void step1() throws Exception
    {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AddDeviceStep1Activity.class).putExtra("DEV_TYPE", 2);
        AddDeviceStep1Activity a = Robolectric.buildActivity(AddDeviceStep1Activity.class, in).setup().get();
        a.findViewById(R.id.btn_add_device_step1_next).performClick();
        assertEquals("Enter the device UID.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_add_device_step1_uid)).setText("LBCM-000501-NEWCM");
        ((EditText) a.findViewById(R.id.et_add_device_step1_dev_password)).setText("new12345");
        ((EditText) a.findViewById(R.id.et_add_device_step1_wifi_ssid)).setText("HomeWiFi");
        a.findViewById(R.id.btn_add_device_step1_next).performClick();
        assertEquals("Enter the Wi-Fi password.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_add_device_step1_wifi_password)).setText("home-pass-123");
        a.findViewById(R.id.btn_add_device_step1_next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddDeviceStep2_4Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("HomeWiFi", next.getStringExtra("WIFI_SSID"));
        assertTrue(next.getBooleanExtra("NET_CONFIG", false));
        assertFalse(next.getBooleanExtra("AP_CONFIG", true));
        assertEquals(2, next.getIntExtra("DEV_TYPE", -1));

        StationAddModeSelActivity s = Robolectric.buildActivity(StationAddModeSelActivity.class).setup().get();
        s.findViewById(R.id.btn_station_add_mode_no_net_config).performClick();
        Intent st = shadowOf(s).getNextStartedActivity();
        assertFalse(st.getBooleanExtra("NET_CONFIG", true));
        assertEquals(14, st.getIntExtra("DEV_TYPE", -1));
        st.setClass(RuntimeEnvironment.getApplication(), AddDeviceStep1Activity.class);
        AddDeviceStep1Activity b = Robolectric.buildActivity(AddDeviceStep1Activity.class, st).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.layout_add_device_step1_wifi).getVisibility());
        ((EditText) b.findViewById(R.id.et_add_device_step1_uid)).setText("LBCS-000401-HUBAA");
        ((EditText) b.findViewById(R.id.et_add_device_step1_dev_password)).setText("hub12345");
        b.findViewById(R.id.btn_add_device_step1_next).performClick();
        Intent n2 = shadowOf(b).getNextStartedActivity();
        assertNotNull(n2);
        assertFalse(n2.getBooleanExtra("NET_CONFIG", true));
    }

    @Test
    public void step3() throws Exception
    {
        LinkBellSdk.getInstance().startService();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AddDeviceStep3_2Activity.class)
                .putExtra("UID", "LBCM-000101-CAMAA").putExtra("USERNAME", "admin").putExtra("PASSWORD", "cam12345")
                .putExtra("LOCK_ID", "").putExtra("NOTIFICATION_TOKEN", 4101).putExtra("DEV_TYPE", 11);
        AddDeviceStep3_2Activity a = Robolectric.buildActivity(AddDeviceStep3_2Activity.class, in).setup().get();
        a.findViewById(R.id.btn_add_device_step3_save).performClick();
        assertEquals("Enter a device name.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_add_device_step3_dev_name)).setText("Garden");
        a.findViewById(R.id.btn_add_device_step3_save).performClick();
        idle(1000);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DoorBellMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(AppConstants.isA6SolarPanelFirstSetup);
        List<Intent> bc = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        boolean found = false;
        for (Intent i : bc) found |= "action.show_solar_panel_installation".equals(i.getAction());
        assertTrue(found);
        DevListDatabaseHelper h = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = h.query("LBCM-000101-CAMAA");
        assertTrue(c.moveToFirst());
        assertEquals("Garden", c.getString(2));
        assertEquals(1, c.getInt(6));
        assertEquals(4101, c.getInt(8));
        assertTrue(c.getString(9).length() > 0);
        assertNotNull(c.getString(14));
        c.close();
        assertEquals(1, SimWorld.get().subscriptions("LBCM-000101-CAMAA").size());
    }

    @Test
    public void retryReconnects() throws Exception
    {
        SimWorld.get().device("LBDB-000301-BELLB").online = false;
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AddDeviceStep2_4Activity.class)
                .putExtra("UID", "LBDB-000301-BELLB").putExtra("PASSWORD", "bell5678").putExtra("DEV_TYPE", 1)
                .putExtra("NET_CONFIG", false);
        AddDeviceStep2_4Activity a = Robolectric.buildActivity(AddDeviceStep2_4Activity.class, in).setup().get();
        idle(1500);
        assertNull(shadowOf(a).getNextStartedActivity());
        SimWorld.get().device("LBDB-000301-BELLB").online = true;
        idle(1500);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AddDeviceStep3_2Activity.class.getName(), next.getComponent().getClassName());
        a.finish();
    }

    @Test
    public void plainScreens() throws Exception
    {
        LinkBellSdk.getInstance().startService();
        idle(100);
        FCMDiagnosisActivity f = Robolectric.buildActivity(FCMDiagnosisActivity.class).setup().get();
        System.out.println("FCM: " + ((TextView) f.findViewById(R.id.tv_fcm_diagnosis_fcm_token)).getText());
        assertNotEquals("(none)", ((TextView) f.findViewById(R.id.tv_fcm_diagnosis_dps_token)).getText().toString());
        AboutActivity ab = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) ab.findViewById(R.id.tv_about_version)).getText().toString());
        Robolectric.buildActivity(FAQActivity.class).setup();
        Robolectric.buildActivity(LightSettingActivity.class).setup();
        MessagesActivity m = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.tv_messages_empty).getVisibility());
        java.util.ArrayList<String> uids = new java.util.ArrayList<>();
        uids.add("A-1"); uids.add("B-2");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), NetworkDetectActivity.class).putStringArrayListExtra("uidList", uids);
        NetworkDetectActivity n = Robolectric.buildActivity(NetworkDetectActivity.class, in).setup().get();
        idle(300);
        System.out.println("NET: " + ((TextView) n.findViewById(R.id.tv_network_detect_type)).getText() + " / "
                + ((TextView) n.findViewById(R.id.tv_network_detect_internet)).getText());
        assertEquals(2, ((android.widget.ListView) n.findViewById(R.id.lv_network_detect_devices)).getAdapter().getCount());
    }
}
