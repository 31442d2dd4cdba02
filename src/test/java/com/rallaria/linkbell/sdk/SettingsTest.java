/*
 * Robolectric tests for the device settings screens: the settings list, renaming (on its own or
 * through a station), QR-code sharing, and motion detection with its area and schedule
 * sub-screens. Each test saves a simulated device, opens the settings screen from the main list,
 * and then moves screen to screen with next(), which clicks a view and returns the intent this
 * started. Results are checked against the SimWorld device state, the push subscriptions it
 * records, and the rows that DevListDatabaseHelper stores. The motion screens are driven through
 * ActivityController, so a test can stop and restart the parent screen while a child screen runs.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.linkbell.sdk.activity.DevNameSettingActivity;
import com.rallaria.linkbell.sdk.activity.DeviceShareActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellSettingActivity;
import com.rallaria.linkbell.sdk.activity.PIRAreaSettingActivity;
import com.rallaria.linkbell.sdk.activity.PIRScheduleActivity;
import com.rallaria.linkbell.sdk.activity.PIRSettingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTestBase
{
    /**
     * Standalone camera; once saved, it is listed as Garden Camera.
     */
    private static final String CAM = "LBCM-000101-CAMAA";
    /**
     * Station hub; its grid lists paired devices such as Porch Cam and Side Gate.
     */
    private static final String STATION = "LBCS-000401-HUBAA";
    /**
     * MAC of the Porch Cam device that is paired to the station.
     */
    private static final String PORCH_MAC = "A4:C1:38:10:00:01";

    /** Launches the app and clicks the first row's settings button: the settings screen it starts. */
    private DoorBellSettingActivity openSettings() throws Exception
    {
        Activity main = launch();
        ListView list = main.findViewById(R.id.lv_device_list);
        View row = list.getAdapter().getView(0, null, list);
        // The first row is the only device saved by each test, so index 0 is that device.
        return start(DoorBellSettingActivity.class, next(row.findViewById(R.id.btn_device_setting), DoorBellSettingActivity.class));
    }

    /** Clicks v and returns the activity it starts, which must be cls (any for null). */
    private Intent next(View v, Class<?> cls)
    {
        ShadowApplication app = shadowOf((Application) mContext);
        // Empties the queue of earlier started intents, so the one read after the click belongs to
        // this click; if nothing starts, the result is null.
        while (app.getNextStartedActivity() != null)
        {
        }
        v.performClick();
        Intent next = app.getNextStartedActivity();
        if (cls != null)
        {
            assertEquals(cls.getName(), next.getComponent().getClassName());
        }
        return next;
    }

    /**
     * Saves the device and then switches its notification on with a push token, so a rename has a
     * subscription to refresh.
     */
    private void saveWithNotificationOn(String uid, String msgToken)
    {
        saveDevice(uid);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        ContentValues on = new ContentValues();
        on.put("notification", 1);
        on.put("msgToken", msgToken);
        helper.update(on, uid);
        helper.close();
    }

    /**
     * Reads one column of the device's stored row by index; column 2 holds the name and column 13
     * the station's paired list.
     */
    private String dbString(String uid, int column)
    {
        Cursor c = new DevListDatabaseHelper(mContext).query(uid);
        c.moveToFirst();
        return c.getString(column);
    }

    @Test
    public void settingsRowsOpenRenameMotionAndShareWithTheirExtras() throws Exception
    {
        saveDevice(CAM);
        DoorBellSettingActivity settings = openSettings();
        assertEquals("Garden Camera", ((TextView) settings.findViewById(R.id.tv_doorbell_setting_name)).getText().toString());

        Intent rename = next(settings.findViewById(R.id.layout_doorbell_setting_name), DevNameSettingActivity.class);
        assertEquals(CAM, rename.getStringExtra("UID"));
        assertEquals("Garden Camera", rename.getStringExtra("DEV_NAME"));
        // A standalone camera is sent with type 0 and an empty MAC, while a station's paired
        // device is sent with its type and MAC.
        assertEquals(0, rename.getIntExtra("DEV_TYPE", -9));
        assertEquals("", rename.getStringExtra("DEV_MAC"));
        assertTrue(rename.hasExtra("Handle"));

        Intent pir = next(settings.findViewById(R.id.layout_doorbell_setting_pir), PIRSettingActivity.class);
        assertEquals(CAM, pir.getStringExtra("UID"));
        assertEquals(0, pir.getIntExtra("DEV_TYPE", -9));
        assertEquals("", pir.getStringExtra("DEV_MAC"));

        Intent share = next(settings.findViewById(R.id.layout_doorbell_setting_share), DeviceShareActivity.class);
        assertEquals(CAM, share.getStringExtra("UID"));
    }

    @Test
    public void renameCameraKeepsThe32LimitAndResubscribesUnderTheNewName() throws Exception
    {
        saveWithNotificationOn(CAM, "phone-token");
        DoorBellSettingActivity settings = openSettings();
        Intent renameIntent = next(settings.findViewById(R.id.layout_doorbell_setting_name), DevNameSettingActivity.class);

        DevNameSettingActivity rename = start(DevNameSettingActivity.class, renameIntent);
        EditText name = rename.findViewById(R.id.et_devname);
        assertEquals("Garden Camera", name.getText().toString());
        // Saving an unchanged name only closes the screen; no subscription is made.
        name.setText("Garden Camera");
        rename.findViewById(R.id.btn_save).performClick();
        assertTrue(rename.isFinishing());
        assertTrue(SimWorld.get().subscriptions(CAM).isEmpty());

        rename = start(DevNameSettingActivity.class, renameIntent);
        name = rename.findViewById(R.id.et_devname);
        // An empty name and a 33-character name are both refused with a toast, and the screen
        // stays open.
        name.setText("");
        rename.findViewById(R.id.btn_save).performClick();
        assertEquals(mContext.getString(R.string.add_device_step3_dev_name_empty), ShadowToast.getTextOfLatestToast());
        // The text is 33 characters long, one over the limit.
        String name33 = "Garden Camera by the old apple 32";
        name.setText(name33);
        rename.findViewById(R.id.btn_save).performClick();
        assertEquals(mContext.getString(R.string.dev_name_lenth_error), ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());

        // Cutting off the last character leaves exactly 32, which is accepted.
        String name32 = name33.substring(0, 32);
        name.setText(name32);
        rename.findViewById(R.id.btn_save).performClick();
        idle(500);
        assertTrue(rename.isFinishing());
        // The new name is subscribed once under the saved phone token, and it is also written to
        // column 2 of the stored row.
        assertEquals(1, SimWorld.get().subscriptions(CAM).size());
        SimWorld.Subscription sub = SimWorld.get().subscriptions(CAM).get(0);
        assertEquals(name32, sub.devName);
        assertEquals("phone-token", sub.token);
        assertEquals(name32, dbString(CAM, 2));
        // The notification flag stays on after the rename.
        assertEquals("1", dbString(CAM, 6));
        assertNotNull(dbString(CAM, 14));
    }

    @Test
    public void renameResubscribingWhileTheScreenCloses() throws Exception
    {
        saveWithNotificationOn(CAM, "phone-token");
        Intent renameIntent = next(openSettings().findViewById(R.id.layout_doorbell_setting_name), DevNameSettingActivity.class);
        ActivityController<DevNameSettingActivity> rename = Robolectric.buildActivity(DevNameSettingActivity.class, renameIntent).setup();
        // the push server answers only once the screen is gone
        synchronized (SimWorld.get())
        {
            ((EditText) rename.get().findViewById(R.id.et_devname)).setText("Shed");
            // Save is clicked and the screen is destroyed while the SimWorld monitor is held; the
            // check after idle shows that the new name still reaches the database.
            rename.get().findViewById(R.id.btn_save).performClick();
            rename.pause().stop().destroy();
        }
        idle(300);
        assertEquals("Shed", dbString(CAM, 2));
    }

    @Test
    public void renameStationDeviceThroughTheStationUpdatesItsPairedList() throws Exception
    {
        saveDevice(STATION);
        Activity main = launch();
        // The longer wait lets the station's paired list load into its grid before the first cell
        // is built.
        idle(1000);
        ListView list = main.findViewById(R.id.lv_device_list);
        GridView grid = list.getAdapter().getView(0, null, list).findViewById(R.id.GridView_device_list_item_station);
        View cell = grid.getAdapter().getView(0, null, grid);
        DoorBellSettingActivity settings = start(DoorBellSettingActivity.class,
                next(cell.findViewById(R.id.btn_station_grid_item_setting), DoorBellSettingActivity.class));
        idle(500);
        assertEquals("Porch Cam", ((TextView) settings.findViewById(R.id.tv_doorbell_setting_name)).getText().toString());

        Intent renameIntent = next(settings.findViewById(R.id.layout_doorbell_setting_name), DevNameSettingActivity.class);
        assertEquals(PORCH_MAC, renameIntent.getStringExtra("DEV_MAC"));
        // A device reached through the station carries the station's MAC entry and type 768,
        // together with a handle that is still open in SimWorld.
        assertEquals(768, renameIntent.getIntExtra("DEV_TYPE", 0));
        assertTrue(SimWorld.get().isOpen(renameIntent.getIntExtra("Handle", -1)));

        DevNameSettingActivity rename = start(DevNameSettingActivity.class, renameIntent);
        EditText name = rename.findViewById(R.id.et_devname);
        assertEquals("Porch Cam", name.getText().toString());
        name.setText("Front Porch");
        rename.findViewById(R.id.btn_save).performClick();
        idle(500);
        assertTrue(rename.isFinishing());
        // The rename is sent to the station, so its paired entry gets the new name.
        assertEquals("Front Porch", SimWorld.get().paired(STATION, PORCH_MAC).name);
        // Column 13 holds the paired list as JSON: the renamed entry changes, and the other
        // device, Side Gate, stays in it.
        String paired = dbString(STATION, 13);
        assertTrue(paired, paired.contains("\"mDevName\":\"Front Porch\""));
        assertFalse(paired, paired.contains("Porch Cam"));
        assertTrue(paired, paired.contains("Side Gate"));
    }

    @Test
    public void shareShowsTheUidAsQrCodeSavesAndSharesIt() throws Exception
    {
        saveDevice(CAM);
        DoorBellSettingActivity settings = openSettings();
        Intent shareIntent = next(settings.findViewById(R.id.layout_doorbell_setting_share), DeviceShareActivity.class);
        ActivityController<DeviceShareActivity> controller = Robolectric.buildActivity(DeviceShareActivity.class, shareIntent).setup();
        DeviceShareActivity share = controller.get();

        assertEquals(CAM, ((TextView) share.findViewById(R.id.tv_device_share_uid)).getText().toString());
        // The QR bitmap's pixels are decoded with ZXing, so the test checks the encoded text, not
        // just that an image exists.
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_device_share_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(CAM, new QRCodeReader().decode(binary).getText());

        share.findViewById(R.id.btn_device_share_save_to_album).performClick();
        assertEquals(mContext.getString(R.string.dev_share_page_save_qr_success), ShadowToast.getTextOfLatestToast());
        // The saved copy goes to the public Pictures folder under the product name, named by UID.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                LinkBellSdkConfig.PRODUCT_NAME + "/" + CAM + ".jpg");
        assertTrue(album.length() > 0);

        // No class is given because the button starts a chooser rather than a screen of the app.
        Intent chooser = next(share.findViewById(R.id.btn_device_share_share), null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI from the app's own provider, and read permission is granted,
        // so the receiving app can open the JPEG.
        assertEquals(mContext.getPackageName() + ".provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A temporary copy in cache/images backs the shared URI.
        File temp = new File(mContext.getCacheDir(), "images/" + CAM + ".jpg");
        assertTrue(temp.length() > 0);

        // Running a stop and restart cycle removes the temporary copy.
        controller.pause().stop().restart().start().resume();
        assertFalse(temp.exists());
    }

    /** The motion detection screen as the settings screen's row opens it. */
    private ActivityController<PIRSettingActivity> openMotion(String uid) throws Exception
    {
        // Saves the device, opens the settings row for motion, and builds the motion screen
        // through a controller so tests can drive its lifecycle; the wait lets the device's
        // settings load.
        saveDevice(uid);
        Intent intent = next(openSettings().findViewById(R.id.layout_doorbell_setting_pir), PIRSettingActivity.class);
        ActivityController<PIRSettingActivity> controller = Robolectric.buildActivity(PIRSettingActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    /**
     * Clicks a button in the dialog, then waits so the click's handling finishes.
     */
    private static void clickDialog(Dialog dialog, int id)
    {
        dialog.findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void motionDetectionReadsTheDeviceIntoTheControlsAndSavesThem() throws Exception
    {
        SimWorld.Device cam = SimWorld.get().device(CAM);
        // Sensitivity 2 shows as high, duration 50 as spinner position 4, and loitering time 7 as
        // position 6.
        cam.pirSensitivity = 2;
        cam.recordDuration = 50;
        cam.loiteringTime = 7;
        PIRSettingActivity pir = openMotion(CAM).get();

        assertTrue(((Switch) pir.findViewById(R.id.sw_pir_setting_enable)).isChecked());
        assertEquals(View.VISIBLE, pir.findViewById(R.id.layout_pir_setting_all_setting).getVisibility());
        RadioGroup sens = pir.findViewById(R.id.rg_pir_sensitivity);
        assertEquals(R.id.rb_pir_sensitivity_high, sens.getCheckedRadioButtonId());
        Spinner record = pir.findViewById(R.id.sp_pir_setting_record_duration);
        Spinner loitering = pir.findViewById(R.id.sp_pir_setting_loitering_det_time);
        assertEquals(4, record.getSelectedItemPosition());
        assertEquals(6, loitering.getSelectedItemPosition());

        // Low, position 5 and position 0 are saved as sensitivity 0, duration 60 and loitering
        // time 1.
        sens.check(R.id.rb_pir_sensitivity_low);
        record.setSelection(5);
        loitering.setSelection(0);
        idle(200);
        // Nothing reaches the device until Save is pressed; the enable flag stays true.
        pir.findViewById(R.id.btn_pir_sensitivity_save).performClick();
        idle(300);
        assertEquals(mContext.getString(R.string.doorbell_setting_pir_settings_saved_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cam.pirSensitivity);
        assertEquals(60, cam.recordDuration);
        assertEquals(1, cam.loiteringTime);
        assertTrue(cam.pirEnable);
    }

    @Test
    public void motionValuesOutsideTheListsMapToTheirDefaults() throws Exception
    {
        SimWorld.Device cam = SimWorld.get().device(CAM);
        // Sensitivity 7 and loitering time 0 have no entry in the controls, so the middle button
        // and position 2 are selected instead.
        cam.pirSensitivity = 7;
        cam.loiteringTime = 0;
        PIRSettingActivity pir = openMotion(CAM).get();
        assertEquals(R.id.rb_pir_sensitivity_middle, ((RadioGroup) pir.findViewById(R.id.rg_pir_sensitivity)).getCheckedRadioButtonId());
        assertEquals(2, ((Spinner) pir.findViewById(R.id.sp_pir_setting_loitering_det_time)).getSelectedItemPosition());
        // Saving those defaults writes sensitivity 1 and loitering time 3 back to the device.
        pir.findViewById(R.id.btn_pir_sensitivity_save).performClick();
        idle(300);
        assertEquals(1, cam.pirSensitivity);
        assertEquals(3, cam.loiteringTime);

        // With loitering time 12, the test expects the loitering row to be hidden.
        cam.loiteringTime = 12;
        pir = openMotion(CAM).get();
        assertEquals(View.GONE, pir.findViewById(R.id.layout_pir_setting_loitering_det_time).getVisibility());
    }

    @Test
    public void turningMotionDetectionOffAsksFirst() throws Exception
    {
        SimWorld.Device cam = SimWorld.get().device(CAM);
        PIRSettingActivity pir = openMotion(CAM).get();
        Switch enable = pir.findViewById(R.id.sw_pir_setting_enable);

        // Unchecking asks first; Cancel keeps the switch on and the settings visible.
        enable.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.disable_motion_detect_all_alert_message),
                ((TextView) ask.findViewById(R.id.dialog_custom_alert_message)).getText().toString());
        clickDialog(ask, R.id.dialog_custom_alert_negative);
        assertTrue(enable.isChecked());
        assertEquals(View.VISIBLE, pir.findViewById(R.id.layout_pir_setting_all_setting).getVisibility());

        // the back key cancels as Cancel does
        enable.performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(100);
        assertTrue(enable.isChecked());
        assertEquals(View.VISIBLE, pir.findViewById(R.id.layout_pir_setting_all_setting).getVisibility());

        // Only the positive button turns detection off and hides the settings, and the device sees
        // this only after Save.
        enable.performClick();
        clickDialog(ShadowDialog.getLatestDialog(), R.id.dialog_custom_alert_positive);
        assertFalse(enable.isChecked());
        assertEquals(View.GONE, pir.findViewById(R.id.layout_pir_setting_all_setting).getVisibility());
        pir.findViewById(R.id.btn_pir_sensitivity_save).performClick();
        idle(300);
        assertFalse(cam.pirEnable);
    }

    @Test
    public void motionConnectFailureOffersRetry() throws Exception
    {
        // This device is not set online before the screen opens, so the first connect fails and
        // the retry dialog appears.
        String back = "LBDB-000301-BELLB";
        PIRSettingActivity pir = openMotion(back).get();
        AlertDialog fail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fail.isShowing());
        String message = shadowOf(fail).getMessage().toString();
        // The message starts with the failure text and the code -1 and ends with the offline text.
        assertTrue(message, message.startsWith(mContext.getString(R.string.Connect_Fail) + " (-1)"));
        assertTrue(message, message.endsWith(mContext.getString(R.string.Camera_Offline)));

        // With the device online, the retry dismisses the dialog and fills the controls from the
        // device.
        SimWorld.get().device(back).online = true;
        fail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertFalse(fail.isShowing());
        assertEquals(R.id.rb_pir_sensitivity_low, ((RadioGroup) pir.findViewById(R.id.rg_pir_sensitivity)).getCheckedRadioButtonId());
        assertEquals(0, ((Spinner) pir.findViewById(R.id.sp_pir_setting_record_duration)).getSelectedItemPosition());
    }

    @Test
    public void deviceWithoutAreaOrScheduleSupportGetsTheFirmwareTooOldAlert() throws Exception
    {
        SimWorld.Device cam = SimWorld.get().device(CAM);
        // Area -1 and setting version 0 make both the area row and the schedule row refuse to
        // open.
        cam.pirArea = -1;
        cam.pirSettingVer = 0;
        PIRSettingActivity pir = openMotion(CAM).get();
        String title = mContext.getString(R.string.fw_version_too_old_alert_title);
        for (int row : new int[]{R.id.layout_pir_setting_detection_area, R.id.layout_pir_setting_detection_schedule})
        {
            // No screen is started; the firmware-too-old alert is shown instead.
            assertEquals(null, next(pir.findViewById(row), null));
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals(title, ((TextView) alert.findViewById(R.id.dialog_custom_alert_title)).getText().toString());
            // Dismissing each alert lets getLatestDialog return the one shown for the next row.
            alert.dismiss();
        }
    }

    @Test
    public void areaAndScheduleKeepTheHandleAndReachTheDeviceWithSave() throws Exception
    {
        SimWorld.Device cam = SimWorld.get().device(CAM);
        ActivityController<PIRSettingActivity> controller = openMotion(CAM);
        PIRSettingActivity pir = controller.get();

        Intent areaIntent = next(pir.findViewById(R.id.layout_pir_setting_detection_area), PIRAreaSettingActivity.class);
        // The request carries the handle under "HANLDE" and the result returns it under "HANDLE".
        int handle = areaIntent.getIntExtra("HANLDE", -1);
        assertTrue(SimWorld.get().isOpen(handle));
        assertEquals(511, ((ECPIRInfoParam) areaIntent.getSerializableExtra("PIR_PARAM")).getArea());
        // The motion screen is stopped while the child screen runs and resumed after the result is
        // delivered; the handle must stay open through this.
        controller.pause().stop();
        PIRAreaSettingActivity area = start(PIRAreaSettingActivity.class, areaIntent);
        GridLayout zones = area.findViewById(R.id.grid_pir_area_setting_zones);
        ((CheckBox) zones.getChildAt(0)).setChecked(false);
        ((CheckBox) zones.getChildAt(8)).setChecked(false);
        area.findViewById(R.id.btn_pir_area_setting_save).performClick();
        Intent areaResult = shadowOf(area).getResultIntent();
        assertEquals(handle, areaResult.getIntExtra("HANDLE", -2));
        shadowOf(pir).receiveResult(areaIntent, Activity.RESULT_OK, areaResult);
        controller.restart().start().resume();
        idle(300);
        assertTrue(SimWorld.get().isOpen(handle));

        Intent scheduleIntent = next(pir.findViewById(R.id.layout_pir_setting_detection_schedule), PIRScheduleActivity.class);
        assertEquals(handle, scheduleIntent.getIntExtra("HANLDE", -1));
        controller.pause().stop();
        PIRScheduleActivity schedule = start(PIRScheduleActivity.class, scheduleIntent);
        ((CheckBox) schedule.findViewById(R.id.cb_pir_schedule_all_day)).setChecked(false);
        TimePicker from = schedule.findViewById(R.id.tp_pir_schedule_start);
        TimePicker to = schedule.findViewById(R.id.tp_pir_schedule_end);
        from.setCurrentHour(22);
        from.setCurrentMinute(30);
        to.setCurrentHour(6);
        to.setCurrentMinute(15);
        schedule.findViewById(R.id.btn_pir_schedule_save).performClick();
        Intent scheduleResult = shadowOf(schedule).getResultIntent();
        assertEquals(handle, scheduleResult.getIntExtra("HANDLE", -2));
        shadowOf(pir).receiveResult(scheduleIntent, Activity.RESULT_OK, scheduleResult);
        controller.restart().start().resume();
        idle(300);

        // Area and schedule reach the device only with this Save: 22:30 is stored as minute 1350
        // and 6:15 as minute 375.
        pir.findViewById(R.id.btn_pir_sensitivity_save).performClick();
        idle(300);
        assertEquals(mContext.getString(R.string.doorbell_setting_pir_settings_saved_success), ShadowToast.getTextOfLatestToast());
        assertEquals(254, cam.pirArea);
        assertEquals(22 * 60 + 30, cam.pirStartMin);
        assertEquals(6 * 60 + 15, cam.pirEndMin);
    }
}
