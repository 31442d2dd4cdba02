/*
 * Robolectric tests walk the add-device flow screen by screen. The flow runs from the type pickers
 * opened on the main screen, through the step 1 form and the step 2 pairing screen, to step 3,
 * where the device is named and saved. The tests check the intents, toasts and dialogs each screen
 * produces, the saved database row and the simulated device state in SimWorld. A click makes a
 * screen start its next intent, and follow reads that intent and builds the activity it names, so
 * each test chains screens without a real launcher. Timing uses two clocks: advance moves the main
 * looper's scheduled time, while idle runs the looper for real time so background threads can post
 * their results.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep2_4Activity;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep3_2Activity;
import com.rallaria.linkbell.sdk.activity.DeviceSelectActivity;
import com.rallaria.linkbell.sdk.activity.DeviceSelectTwoActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.activity.StationAddModeSelActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.push.PushService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AddDeviceTest extends AppTestBase
{
    /**
     * CAM and HUB are devices the tests add. OLD_HUB is the station that mainWithStation saves
     * beforehand, and it is also added directly in the step 2 station tests.
     */
    private static final String CAM = "LBCM-000501-NEWCM", HUB = "LBCS-000601-NEWST", OLD_HUB = "LBCS-000401-HUBAA";
    /**
     * Holds the controller of each step 2 activity that follow builds, so that tearDown can
     * destroy every one of them after the test.
     */
    private final List<ActivityController<?>> mStep2s = new ArrayList<>();

    @After
    public void tearDown()
    {
        // If these were not destroyed, a countdown thread from one test could still post to the
        // looper during the next test.
        for (ActivityController<?> c : mStep2s)
        {
            c.destroy();    // ends the countdown thread
        }
        // Statics outlive a test under Robolectric, so the vendor set by
        // defaultCatalogueWithAndWithoutStation is put back here.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_NONE;
        // The step 3 test expects the main screen to leave this flag set, so it is cleared for the
        // tests that follow.
        AppConstants.isA6SolarPanelFirstSetup = false;
    }

    // ---- type pickers ----

    @Test
    public void defaultCatalogueWithAndWithoutStation() throws Exception
    {
        // With the ZJT vendor, the add button opens the single-list picker. The twoSectionPicker
        // test, which leaves the vendor as it is, gets the two-section picker instead.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_ZJT;
        Activity main = mainWithStation();
        Activity picker = fab(main);
        assertEquals(DeviceSelectActivity.class, picker.getClass());
        ListView list = picker.findViewById(R.id.lv_device_select);
        assertEquals(8, list.getAdapter().getCount());
        // Position 2 leads to step 1 with type 0, not under a station. Position 7, the last of the
        // eight entries, leads to the station mode screen with type 14.
        assertStep1(pickList(picker, 2), 0, false, null);
        assertStation(pickList(picker, 7));

        // Picking from the station's own add cell gives a shorter list of five entries. Its
        // position 4 carries type 2, isStationDev true and OLD_HUB as the station UID.
        picker = addUnderStation(main);
        assertEquals(5, ((ListView) picker.findViewById(R.id.lv_device_select)).getAdapter().getCount());
        assertStep1(pickList(picker, 4), 2, true, OLD_HUB);
    }

    @Test
    public void twoSectionPickerAndStationMode() throws Exception
    {
        Activity main = mainWithStation();
        Activity picker = fab(main);
        assertEquals(DeviceSelectTwoActivity.class, picker.getClass());
        // Three sections. The first item of section 0 leads to step 1 with type 16, and the first
        // item of section 2 leads to the station mode screen.
        assertEquals(3, ((RecyclerView) picker.findViewById(R.id.device_RecyclerView)).getAdapter().getItemCount());
        assertStep1(pickSection(picker, 0, 0), 16, false, null);
        assertStation(pickSection(picker, 2, 0));

        // under a station: two titles, three lists (the station list empty)
        picker = addUnderStation(main);
        RecyclerView sections = picker.findViewById(R.id.device_RecyclerView);
        assertEquals(2, sections.getAdapter().getItemCount());
        // Section 0 still holds three items under the station; the first item of section 1 gives
        // type 1 with OLD_HUB as the parent.
        assertEquals(3, section(picker, 0).getAdapter().getItemCount());
        assertStep1(pickSection(picker, 1, 0), 1, true, OLD_HUB);
    }

    // ---- step 1 ----

    @Test
    public void step1RefusesEmptyFieldsAndStartsStep2() throws Exception
    {
        // Step 1 is launched directly with type 2. Next with every field empty toasts the UID
        // error first. With the UID and device password filled but the Wi-Fi password empty, it
        // toasts the Wi-Fi password error, and no screen is started.
        Activity a = start(AddDeviceStep1Activity.class, new Intent(mContext, AddDeviceStep1Activity.class).putExtra("DEV_TYPE", 2));
        a.findViewById(R.id.btn_add_device_step1_next).performClick();
        assertEquals(mContext.getString(R.string.add_device_step1_uid_empty), ShadowToast.getTextOfLatestToast());
        fill(a, CAM, "new12345", "", true);
        assertEquals(mContext.getString(R.string.add_device_step1_wifi_password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With all fields filled, every value goes on to step 2. The SSID comes from fill, and
        // AP_CONFIG follows the switch that fill turns on.
        fill(a, CAM, "new12345", "home-pass-123", true);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddDeviceStep2_4Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAM, next.getStringExtra("UID"));
        assertEquals("new12345", next.getStringExtra("PASSWORD"));
        assertEquals("HomeWiFi", next.getStringExtra("WIFI_SSID"));
        assertEquals("home-pass-123", next.getStringExtra("WIFI_PWD"));
        assertEquals(2, next.getIntExtra("DEV_TYPE", -1));
        assertTrue(next.getBooleanExtra("NET_CONFIG", false));
        assertTrue(next.getBooleanExtra("AP_CONFIG", false));
    }

    // ---- step 2 ----

    @Test
    public void cameraAddedBySoundShowsInTheList() throws Exception
    {
        SimWorld.Device dev = SimWorld.get().device(CAM);
        // A nonzero language is set first, so the check below shows that step 2 writes 0 to the
        // device.
        dev.langCode = 9;
        Activity main = launch();
        // Item 2 of section 0 in the two-section picker leads to step 1 for a camera; sound mode
        // is used, not AP mode.
        Activity a = step2(pickSection(fab(main), 0, 2), CAM, "new12345", "home-pass-123", false);
        View next = a.findViewById(R.id.activity_add_device_step2_4_Btn_next);
        advance(1000);
        a.findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice).performClick();
        // After one 2100 ms playback the device has joined but Next stays disabled. After a second
        // 2100 ms playback, Next becomes enabled.
        advance(2100);
        assertTrue(dev.online);     // joined HomeWiFi after the first playback
        assertFalse(next.isEnabled());
        advance(2100);
        assertTrue(next.isEnabled());
        next.performClick();
        // Real time lets the connect thread reach the device and post its result.
        idle(600);

        // Step 2 also sets the device clock to within ten minutes of the phone's clock. It sets
        // the zone to the raw offset in seconds, for example UTC+8 gives 28800000 / 1000 = 28800.
        assertEquals(0, dev.langCode);
        assertTrue(Math.abs(dev.utcTimeSec - System.currentTimeMillis() / 1000) < 600);
        assertEquals(TimeZone.getDefault().getRawOffset() / 1000, dev.timeZoneSec);
        // Peek leaves the intent in place for follow to take.
        Intent extras = shadowOf(a).peekNextStartedActivity();
        assertEquals(4501, extras.getIntExtra("NOTIFICATION_TOKEN", 0));
        assertEquals("new12345", extras.getStringExtra("PASSWORD"));
        Activity step3 = follow(a);
        save(step3, "Porch");
        Activity list = follow(step3);
        assertEquals(DoorBellMainActivity.class, list.getClass());
        // Row 0 is the only saved device, the one just named.
        View row = ((ListView) list.findViewById(R.id.lv_device_list)).getAdapter().getView(0, null, null);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_device_list_item_name)).getText().toString());
        assertEquals(CAM, ((TextView) row.findViewById(R.id.tv_device_list_item_uid)).getText().toString());
    }

    @Test
    public void volumeSheetShowsBelowHalfVolume() throws Exception
    {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // One below half the maximum, for example 15 / 2 - 1 = 6. Playing the sound at this volume
        // expands the warning sheet.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 - 1, 0);
        Activity a = step2(step1(0, true), CAM, "new12345", "home-pass-123", false);
        advance(1500);
        a.findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice).performClick();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(a.findViewById(R.id.bs_audio_volume_alert));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // Raising the volume to above half, for example 15 / 2 + 1 = 8, and then pressing volume
        // up makes the screen check again and hide the sheet.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, 0);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void stationAddedWithItsPairedDevices() throws Exception
    {
        // Type 14 goes through the mode screen. Its net-config button leads to a step 1 without
        // the Wi-Fi section, so an empty Wi-Fi password is accepted.
        Activity mode = start(StationAddModeSelActivity.class, new Intent(mContext, StationAddModeSelActivity.class).putExtra("DEV_TYPE", 14));
        mode.findViewById(R.id.btn_station_add_mode_net_config).performClick();
        Activity step1 = follow(mode);
        assertEquals(View.GONE, step1.findViewById(R.id.layout_add_device_step1_wifi).getVisibility());
        Activity a = step2(step1, HUB, "hub67890", "", false);
        idle(600);

        SimWorld.Device hub = SimWorld.get().device(HUB);
        assertTrue(hub.online);     // station config
        // The paired devices reported by the station are passed to step 3 as a string that
        // contains their MAC addresses.
        assertTrue(shadowOf(a).peekNextStartedActivity().getStringExtra("PairedDevList").contains("A4:C1:38:20:00:01"));
        save(follow(a), "Hub");
        // Columns are read by position in the order saveDevice inserts them, after an index 0
        // column: 1 is the type, 8 the notification token and 13 the paired list.
        Cursor c = row(HUB);
        assertEquals(14, c.getInt(1));
        assertEquals(4601, c.getInt(8));
        assertTrue(c.getString(13).contains("Driveway Cam"));
        c.close();
        // The station's push subscription uses the DPS channel.
        assertEquals(PushService.CHANNEL_DPS, SimWorld.get().subscriptions(HUB).get(0).pushArg);
    }

    @Test
    public void apModeNeedsThePhoneOnTheDeviceAP() throws Exception
    {
        // In AP mode, while the phone's Wi-Fi is not the device's AP, step 2 toasts the product
        // name and finishes at once.
        Activity a = step2(step1(0, true), CAM, "new12345", "home-pass-123", true);
        assertTrue(a.isFinishing());
        assertEquals(String.format(mContext.getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME),
                ShadowToast.getTextOfLatestToast());

        WifiInfo info = ShadowWifiInfo.newInstance();
        // Connecting the phone to an SSID of "LinkBell_" plus the UID lets the same setup stay on
        // step 2, reach the device and move on to step 3.
        shadowOf(info).setSSID("LinkBell_" + CAM);
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        a = step2(step1(0, true), CAM, "new12345", "home-pass-123", true);
        idle(600);
        assertFalse(a.isFinishing());
        assertTrue(SimWorld.get().device(CAM).online);
        assertEquals(AddDeviceStep3_2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordGivesTheAuthFailDialog() throws Exception
    {
        Activity mode = start(StationAddModeSelActivity.class, new Intent(mContext, StationAddModeSelActivity.class).putExtra("DEV_TYPE", 14));
        // The no-net-config path with a wrong password.
        mode.findViewById(R.id.btn_station_add_mode_no_net_config).performClick();
        Activity a = step2(follow(mode), OLD_HUB, "wrong", "", false);
        idle(600);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.add_device_step2_2_auth_fail_title), text(d, R.id.dialog_custom_alert_title));
        // The positive button of the auth failure dialog closes step 2 without opening another
        // screen.
        d.findViewById(R.id.dialog_custom_alert_positive).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void timeoutDialogRetriesOrOpensTheList() throws Exception
    {
        // the sound with a wrong Wi-Fi password: the camera never joins
        Activity a = bySound("bad-pass");
        assertNull(shadowOf(a).getNextStartedActivity());
        // The Wi-Fi setup failure dialog leaves step 2 open, so a retry is possible.
        Dialog d = timeOut(a);
        assertEquals(mContext.getString(R.string.add_device_step2_2_wifi_setup_fail_title), text(d, R.id.title));
        assertFalse(a.isFinishing());
        // The camera joins with the right password, so the retry that the confirm button starts
        // can reach it.
        SimWorld.get().joinWifi(CAM, "HomeWiFi", "home-pass-123");
        d.findViewById(R.id.confirm_btn).performClick();
        idle(600);
        assertEquals(AddDeviceStep3_2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a camera that joins but never answers: its connect is still running at the timeout
        SimWorld.get().reset();
        // The device joins but never replies, so the connect started by step 2 stays pending.
        SimWorld.get().device(CAM).noAnswer = true;
        a = bySound("home-pass-123");
        d = timeOut(a);
        assertFalse(a.isFinishing());
        // Cancel returns to the main screen with CLEAR_TOP set, which drops the add screens above
        // it.
        d.findViewById(R.id.cancel_btn).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(DoorBellMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backAndUpAskBeforeCancelling() throws Exception
    {
        // With no answer, step 2 stays on its connecting state while the back and up keys are
        // tested.
        SimWorld.get().device(OLD_HUB).noAnswer = true;
        Activity a = step2(step1(14, false), OLD_HUB, "hub12345", "", false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.add_device_step2_2_cancel_title), text(d, R.id.dialog_custom_alert_title));
        // The negative button only dismisses the dialog; step 2 keeps running.
        d.findViewById(R.id.dialog_custom_alert_negative).performClick();
        idle(200);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The up button asks the same question. Confirming opens the main screen and closes the
        // pending line, so none stay open.
        shadowOf(a).clickMenuItem(android.R.id.home);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(400);
        assertEquals(DoorBellMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, SimWorld.get().openLineCount());
    }

    @Test
    public void failedConnectReconnectsBeforeTheTimeout() throws Exception
    {
        // The first connect fails while the device is offline. Once the device is back online, a
        // retry before the timeout reaches step 3.
        SimWorld.get().device(OLD_HUB).online = false;
        Activity a = step2(step1(14, false), OLD_HUB, "hub12345", "", false);
        idle(600);
        assertNull(shadowOf(a).getNextStartedActivity());
        SimWorld.get().device(OLD_HUB).online = true;
        idle(800);
        assertEquals(AddDeviceStep3_2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- step 3 ----

    @Test
    public void step3SavesSubscribesAndShowsTheSolarGuide() throws Exception
    {
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The main screen is launched first so that it sits below step 3 and receives its
        // broadcast.
        launch();
        Intent in = new Intent(mContext, AddDeviceStep3_2Activity.class).putExtra("UID", CAM).putExtra("USERNAME", "admin")
                .putExtra("PASSWORD", "new12345").putExtra("LOCK_ID", "L1").putExtra("NOTIFICATION_TOKEN", 4501).putExtra("DEV_TYPE", 11);
        Activity a = start(AddDeviceStep3_2Activity.class, in);
        a.findViewById(R.id.btn_add_device_step3_save).performClick();
        assertEquals(mContext.getString(R.string.add_device_step3_dev_name_empty), ShadowToast.getTextOfLatestToast());
        // Saving with an empty name toasts an error and writes no row.
        assertFalse(row(CAM).moveToFirst());

        save(a, "Solar Cam");
        assertTrue(a.isFinishing());
        // the main screen below got action.show_solar_panel_installation with the flag set
        assertEquals(mContext.getString(R.string.a6_solar_panel_installation_title),
                text(ShadowDialog.getLatestDialog(), R.id.tv_red_led_not_blinking_title));
        Cursor c = row(CAM);
        assertEquals("new12345", c.getString(5));
        // The notification flag is stored as 1 and the lock ID is kept. The FCM token is stored in
        // column 9 and sent in the subscription together with the notification token.
        assertEquals(1, c.getInt(6));
        assertEquals("L1", c.getString(7));
        assertEquals(4501, c.getInt(8));
        String token = PushService.getToken(PushService.CHANNEL_FCM);
        assertEquals(token, c.getString(9));
        c.close();
        SimWorld.Subscription sub = SimWorld.get().subscriptions(CAM).get(0);
        assertEquals(token, sub.token);
        assertEquals(4501, sub.notificationToken);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DoorBellMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ---- helpers ----

    private Activity mainWithStation() throws Exception
    {
        // The station is saved before launch, so it becomes row 0 of the main list.
        saveDevice(OLD_HUB);
        return launch();
    }

    private Activity fab(Activity main) throws Exception
    {
        // Drains any intents the main screen started earlier, so follow takes the one that the add
        // button starts.
        while (shadowOf(main).getNextStartedActivity() != null)
        {
        }
        main.findViewById(R.id.fb_doorbell_main_add_device).performClick();
        return follow(main);
    }

    /** The station row's last grid cell: add a device to the station. */
    private Activity addUnderStation(Activity main) throws Exception
    {
        ListView list = main.findViewById(R.id.lv_device_list);
        // Row 0 is the station, and its grid ends with the add cell.
        GridView grid = list.getAdapter().getView(0, null, list).findViewById(R.id.GridView_device_list_item_station);
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.layout_station_grid_item_add).performClick();
        return follow(main);
    }

    private Intent pickList(Activity picker, int pos)
    {
        shadowOf((ListView) picker.findViewById(R.id.lv_device_select)).performItemClick(pos);
        // Returns the intent the click started, or null when nothing was started.
        return shadowOf(picker).getNextStartedActivity();
    }

    private RecyclerView section(Activity picker, int i)
    {
        RecyclerView sections = picker.findViewById(R.id.device_RecyclerView);
        // Scrolling and then letting the looper run lays out the section's holder; a position that
        // is not laid out has no holder to find.
        sections.scrollToPosition(i);
        advance(50);
        return sections.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rv_device_select_section_list);
    }

    private Intent pickSection(Activity picker, int i, int j)
    {
        section(picker, i).findViewHolderForAdapterPosition(j).itemView.performClick();
        return shadowOf(picker).getNextStartedActivity();
    }

    private void assertStep1(Intent i, int type, boolean underStation, String stationUid)
    {
        assertEquals(AddDeviceStep1Activity.class.getName(), i.getComponent().getClassName());
        assertEquals(type, i.getIntExtra("DEV_TYPE", -1));
        // The default is the opposite of the expected value, so a missing extra fails the check in
        // either case.
        assertEquals(underStation, i.getBooleanExtra("isStationDev", !underStation));
        // A null stationUid expects no StationUID extra.
        assertEquals(stationUid, i.getStringExtra("StationUID"));
    }

    private void assertStation(Intent i)
    {
        assertEquals(StationAddModeSelActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(14, i.getIntExtra("DEV_TYPE", -1));
    }

    private Intent step1(int type, boolean netConfig)
    {
        // A step 1 intent carrying a type and the net-config flag, for tests that start step 1
        // directly.
        return new Intent(mContext, AddDeviceStep1Activity.class).putExtra("DEV_TYPE", type).putExtra("NET_CONFIG", netConfig);
    }

    private Activity step2(Intent step1, String uid, String pwd, String wifiPwd, boolean ap) throws Exception
    {
        return step2(start(AddDeviceStep1Activity.class, step1), uid, pwd, wifiPwd, ap);
    }

    private Activity step2(Activity step1, String uid, String pwd, String wifiPwd, boolean ap) throws Exception
    {
        fill(step1, uid, pwd, wifiPwd, ap);
        return follow(step1);
    }

    private void fill(Activity step1, String uid, String pwd, String wifiPwd, boolean ap)
    {
        ((EditText) step1.findViewById(R.id.et_add_device_step1_uid)).setText(uid);
        ((EditText) step1.findViewById(R.id.et_add_device_step1_dev_password)).setText(pwd);
        ((EditText) step1.findViewById(R.id.et_add_device_step1_wifi_ssid)).setText("HomeWiFi");
        ((EditText) step1.findViewById(R.id.et_add_device_step1_wifi_password)).setText(wifiPwd);
        ((Switch) step1.findViewById(R.id.sw_add_device_step1_ap_config)).setChecked(ap);
        // Next hands the form to step 1's checks; follow then opens whatever screen it started.
        step1.findViewById(R.id.btn_add_device_step1_next).performClick();
    }

    /** A camera by sound: plays it twice, then Next. */
    private Activity bySound(String wifiPwd) throws Exception
    {
        Activity a = step2(step1(0, true), CAM, "new12345", wifiPwd, false);
        advance(1000);
        a.findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice).performClick();
        // 4200 ms covers two playbacks of 2100 ms each, after which Next is enabled.
        advance(4200);
        a.findViewById(R.id.activity_add_device_step2_4_Btn_next).performClick();
        idle(500);
        return a;
    }

    /** The 40 s countdown is a thread in real time: jump to its last tick instead of waiting. */
    private Dialog timeOut(Activity a) throws Exception
    {
        // Setting the remaining time to 0 makes the countdown's next tick end the wait and post
        // the timeout dialog, which idle then lets show.
        Field remain = AddDeviceStep2_4Activity.class.getDeclaredField("mRemainMSecs");
        remain.setAccessible(true);
        remain.setInt(a, 0);
        idle(500);
        return ShadowDialog.getLatestDialog();
    }

    private void save(Activity step3, String name)
    {
        ((EditText) step3.findViewById(R.id.et_add_device_step3_dev_name)).setText(name);
        step3.findViewById(R.id.btn_add_device_step3_save).performClick();
        // the row is saved once the background subscription has answered; then the list is opened
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds of real time for step 3 to start the next screen, then runs 300
        // ms more. If the wait runs out, this method does not fail; the caller's assertions do.
        do
        {
            idle(100);
        }
        while (shadowOf(step3).peekNextStartedActivity() == null && System.currentTimeMillis() < end);
        idle(300);
    }

    private Activity follow(Activity a) throws Exception
    {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The class comes from the intent's component; a class that is not an Activity throws
        // here.
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // Other screens are started through the base class. Step 2 is built here so that its
        // controller can be kept for destruction in tearDown.
        if (cls != AddDeviceStep2_4Activity.class)
        {
            return start(cls, i);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
        mStep2s.add(c);
        idle(300);
        return c.get();
    }

    private Cursor row(String uid)
    {
        // The cursor is moved to its first row, so a missing uid leaves it on no row. Callers
        // close it.
        Cursor c = new DevListDatabaseHelper(mContext).query(uid);
        c.moveToFirst();
        return c;
    }

    private static String text(Dialog d, int id)
    {
        // Reads a view inside the dialog as text; an id that is missing or not a TextView fails
        // the test.
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
