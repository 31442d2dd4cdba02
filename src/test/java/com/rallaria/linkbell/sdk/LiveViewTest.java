/*
 * Drives the live-view screen end to end against the simulated device world. Each test saves a
 * device, opens the main screen and taps the device's picture, then builds the live-view activity
 * from the intent that tap started. It then presses controls and checks views, saved files, the
 * device's database row and the simulated device's state. The activity controller is kept in a
 * field so the after-each method can pause, stop and destroy it, and a flag records when a test
 * already stopped it. Played audio bytes are counted by a listener on the shadow audio track, and
 * the static vendor setting some tests switch is put back afterwards.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.push.PushService;
import com.rallaria.linkbell.sdk.activity.QRCodeScan;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class LiveViewTest extends AppTestBase
{
    /**
     * The doorbell, the station whose first paired device is opened from its grid, and a
     * standalone camera; each is looked up by UID in the simulated world.
     */
    private static final String BELL = "LBDB-000201-BELLA";
    private static final String HUB = "LBCS-000401-HUBAA";
    private static final String CAM = "LBCM-000101-CAMAA";
    /**
     * Captured when the test object is built, so leave() can restore the static vendor setting
     * several tests overwrite; without that, a later test would run under the wrong vendor.
     */
    private final String mVendor = LinkBellSdkConfig.OEM_VENDOR;
    private ActivityController<RingActivity> mRing;
    /**
     * Set once a test has paused and stopped the activity itself, so leave() does not stop it a
     * second time and only destroys it.
     */
    private boolean mStopped;
    /**
     * Running total of audio bytes written to any AudioTrack while the listener is registered;
     * tests compare it across a wait to tell whether playback is running.
     */
    private final long[] mPlayed = new long[1];
    private final ShadowAudioTrack.OnAudioDataWrittenListener mPlayListener = (track, data, format) -> mPlayed[0] += data.length;

    @Before
    public void grant()
    {
        // Granted before each test so the screens find storage and microphone permission already
        // given.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Shadow audio listeners are static, so this one is registered per test and removed in
        // leave() to keep counts from leaking into other tests.
        ShadowAudioTrack.addAudioDataListener(mPlayListener);
    }

    @After
    public void leave()
    {
        LinkBellSdkConfig.OEM_VENDOR = mVendor;
        ShadowAudioTrack.removeAudioDataListener(mPlayListener);
        // Null when a test never opened the live view or took over the teardown by clearing the
        // field.
        if (mRing != null)
        {
            if (!mStopped)
            {
                mRing.pause().stop();
            }
            mRing.destroy();
        }
    }

    /** The main screen's picture of the device (or of a station's first device) opens the live view. */
    private RingActivity open(String uid) throws Exception
    {
        Activity main = launch();
        idle(300);
        ListView lv = main.findViewById(R.id.lv_device_list);
        View row = lv.getAdapter().getView(0, null, lv);
        // A station row holds a grid of paired devices, and the first cell's picture is tapped;
        // other rows have their own picture on the row.
        if (uid.equals(HUB))
        {
            GridView grid = row.findViewById(R.id.GridView_device_list_item_station);
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_station_grid_item_img).performClick();
        }
        else
        {
            row.findViewById(R.id.iv_device_list_item_img).performClick();
        }
        // Under Robolectric the tap only records the started intent; the live view is then built
        // from that same intent so it receives the extras the main screen put on it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible; the controller is stored so
        // leave() can tear the activity down.
        mRing = Robolectric.buildActivity(RingActivity.class, intent).setup();
        idle(1200);
        return mRing.get();
    }

    /**
     * The type parameter lets callers assign the result to any View subtype without a cast.
     */
    private <T extends View> T find(int id)
    {
        return mRing.get().findViewById(id);
    }

    private StreamView stream()
    {
        // The stream view is taken as the first child of the player container, cast directly.
        return (StreamView) ((ViewGroup) find(R.id.layout_player)).getChildAt(0);
    }

    private void assertShowsVideo()
    {
        Bitmap frame = stream().getBitmap();
        assertEquals(View.VISIBLE, stream().getVisibility());
        assertEquals(320, frame.getWidth());
        // the simulated picture has sliding bars: neighbouring bars differ
        assertTrue(frame.getPixel(10, 10) != frame.getPixel(40, 10));
    }

    private String row(String uid, String column)
    {
        // Reads one column of the saved device straight from the database; the first row is read
        // without checking moveToFirst, so the device must exist.
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        Cursor cursor = helper.query(uid);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        helper.close();
        return value;
    }

    private File[] saved(String ext)
    {
        // Files in the app's recording directory whose names start with the doorbell's UID and end
        // with the given suffix, e.g. ".jpg" after a snapshot.
        return Paths.getRecordingDirectory(mContext, Paths.getAppName(mContext)).listFiles((d, n) -> n.startsWith(BELL) && n.endsWith(ext));
    }

    private static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared on the concrete view or fragment.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int number(TextView text, String unit)
    {
        String s = text.getText().toString();
        // Accepts only digits directly followed by the unit, e.g. "25fps" yields 25; the shown
        // text is the assertion message so a failure shows what was displayed.
        assertTrue(s, s.matches("\\d+" + unit));
        return Integer.parseInt(s.replace(unit, ""));
    }

    @Test
    public void devicePictureOpensLiveVideoWithBitrateFpsWifiAndBattery() throws Exception
    {
        saveDevice(BELL);
        SimWorld.get().device(BELL).fwVersionCode = 211;
        open(BELL);
        idle(1000);

        assertShowsVideo();
        assertEquals(View.GONE, find(R.id.player_loading_layout).getVisibility());
        assertTrue(number(find(R.id.tv_video_fps), "fps") > 0);
        assertTrue(number(find(R.id.tv_bitrate), "kbps") > 0);
        ImageView wifi = find(R.id.iv_wifi_quality);
        assertEquals(View.VISIBLE, wifi.getVisibility());
        assertEquals(R.drawable.ic_wifi_4, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        View battery = find(R.id.bv_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The battery view's state is read by reflection: 64 percent and charging, as the
        // simulated bell reports.
        assertEquals(64, field(battery, "mPercent"));
        assertEquals(true, field(battery, "mCharging"));
        // RingActivity keeps the version the device reports for the list's firmware check
        assertEquals("211", row(BELL, "reserve3"));
    }

    @Test
    public void leavingClosesTheLineAndSavesTheListThumbnail() throws Exception
    {
        saveDevice(BELL);
        RingActivity ring = open(BELL);
        find(R.id.btn_live_view_back).performClick();
        idle(300);
        assertTrue(ring.isFinishing());
        // Back must finish the screen and close the device line before any lifecycle teardown
        // runs.
        assertEquals(0, SimWorld.get().openLineCount());

        // The list thumbnail is expected only after pause and stop, so the test drives those steps
        // itself and marks them done for leave().
        mRing.pause().stop();
        mStopped = true;
        idle(200);
        assertTrue(new File(new FileCache(mContext).getCacheFilePath("Thumbnail_" + BELL + "_large")).length() > 0);

        // the screen's OSD timer ends with it
        Timer osd = (Timer) field(ring.getSupportFragmentManager().findFragmentById(R.id.layout_ring_fragment_container), "mOSDUpdateTimer");
        mRing.destroy();
        // Cleared so leave() does not destroy the activity a second time.
        mRing = null;
        try
        {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so a successful schedule means the timer outlived the screen.
            osd.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                }
            }, 0);
            fail("the OSD timer still runs");
        }
        catch (IllegalStateException cancelled)
        {
        }
    }

    @Test
    public void snapshotSavesAPictureAndSaysSo() throws Exception
    {
        saveDevice(BELL);
        open(BELL);
        find(R.id.btn_snap).performClick();
        idle(500);

        assertEquals(mContext.getString(R.string.Snapshot_OK), ShadowToast.getTextOfLatestToast());
        // Exactly one JPEG for the bell must exist, so the recording directory has to hold none of
        // them before the snapshot.
        assertEquals(1, saved(".jpg").length);
        assertTrue(saved(".jpg")[0].length() > 0);
    }

    @Test
    public void recordWritesAnMp4OfTheFramesWithTheRecTimer() throws Exception
    {
        saveDevice(BELL);
        open(BELL);
        View record = find(R.id.btn_record);
        record.performClick();
        // The selected state marks a recording in progress; a second click stops it and hides the
        // timer.
        assertTrue(record.isSelected());
        idle(2500);
        TextView timer = find(R.id.tv_record_time);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // About 2.5 s of waiting must show 1 to 3 seconds on the timer, which allows for start-up
        // delay and rounding.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("REC 00:00:0[1-3]"));

        record.performClick();
        assertFalse(record.isSelected());
        assertEquals(View.INVISIBLE, timer.getVisibility());
        File mp4 = saved(".mp4")[0];
        // The MP4 is parsed with jcodec: its first video track must hold at least 5 frames, and
        // the first decoded frame must be 320 wide like the live stream.
        int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTracks().get(0).getMeta().getTotalFrames();
        assertTrue("frames " + frames, frames >= 5);
        Picture first = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getNativeFrame();
        assertEquals(320, first.getWidth());
    }

    @Test
    public void audioButtonTurnsThePlaybackOffAndOn() throws Exception
    {
        saveDevice(BELL);
        open(BELL);
        View audio = find(R.id.btn_audio);
        // Audio starts on: the button is selected and bytes were already played while open()
        // waited.
        assertTrue(audio.isSelected());
        assertTrue(mPlayed[0] > 0);

        audio.performClick();
        // The first 200 ms let playback wind down; after that, no further bytes may be written
        // during the next 500 ms.
        idle(200);
        long played = mPlayed[0];
        idle(500);
        assertEquals(played, mPlayed[0]);

        audio.performClick();
        idle(500);
        assertTrue(mPlayed[0] > played);
    }

    @Test
    public void talkSendsTheMicrophoneAndFollowsTheDevice() throws Exception
    {
        saveDevice(BELL);
        open(BELL);
        SimWorld.Device bell = SimWorld.get().device(BELL);
        View talk = find(R.id.btn_talk);
        talk.performClick();
        // The button is disabled while the talk request is pending and enabled again once the
        // device answers.
        assertFalse(talk.isEnabled());
        idle(300);
        assertTrue(talk.isEnabled());
        assertTrue(talk.isSelected());
        // A positive handle on the simulated bell means a talk session is open; after stopping, it
        // must be back to -1.
        assertTrue(bell.talkHandle > 0);
        long received = bell.talkBytesReceived;
        idle(300);
        assertTrue(bell.talkBytesReceived > received);

        talk.performClick();
        idle(300);
        assertFalse(talk.isSelected());
        assertEquals(-1, bell.talkHandle);

        // another phone is talking
        bell.talkHandle = 99;
        // With handle 99 already held, the request is refused: the button stays unselected but is
        // re-enabled, and the busy toast is shown.
        talk.performClick();
        idle(300);
        assertFalse(talk.isSelected());
        assertTrue(talk.isEnabled());
        assertEquals(mContext.getString(R.string.talk_is_busy), ShadowToast.getTextOfLatestToast());

        bell.talkHandle = -1;
        bell.online = false;
        // An offline bell fails the request; the failure toast appends the error code in
        // parentheses, here "(-1)".
        talk.performClick();
        idle(300);
        assertFalse(talk.isSelected());
        assertTrue(talk.isEnabled());
        assertEquals(mContext.getString(R.string.talk_do_failed) + "(-1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yltTalkButtonCanBeUsedAgain() throws Exception
    {
        // Under this vendor the talk button has its own id, and it must go through the same
        // disable-then-enable cycle so it can be pressed again.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_YLT;
        saveDevice(BELL);
        open(BELL);
        View talk = find(R.id.btn_talk_ylt);
        talk.performClick();
        assertFalse(talk.isEnabled());
        idle(300);
        assertTrue(talk.isEnabled());
        assertTrue(talk.isSelected());
    }

    @Test
    public void m6ProLOpensBothLocks() throws Exception
    {
        saveDevice(BELL);
        open(BELL);
        // The lock row is shown for this bell; the first button opens output 0 and is disabled
        // until the device answers, and the second opens output 1.
        assertEquals(View.VISIBLE, find(R.id.layout_open_lock).getVisibility());
        View lock1 = find(R.id.btn_open_lock1);
        lock1.performClick();
        assertFalse(lock1.isEnabled());
        idle(200);
        assertTrue(lock1.isEnabled());
        find(R.id.btn_open_lock2).performClick();
        idle(200);

        // The simulated bell records each unlocked output in order, so both presses appear as [0,
        // 1].
        assertEquals(Arrays.asList(0, 1), SimWorld.get().device(BELL).unlocked);
    }

    private void rotate(int orientation)
    {
        // Copies the current configuration so only the orientation changes, then delivers it to
        // the activity as a rotation would.
        Configuration config = new Configuration(mRing.get().getResources().getConfiguration());
        config.orientation = orientation;
        mRing.configurationChange(config);
    }

    @Test
    public void fullScreenAndBack() throws Exception
    {
        // the vendor whose live view always shows the lock row
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_ANGOO;
        saveDevice(CAM);
        RingActivity ring = open(CAM);
        assertEquals(View.VISIBLE, find(R.id.layout_open_lock).getVisibility());
        // The request alone changes no layout; the rotation is delivered with rotate() before the
        // landscape controls and the hidden title bar are checked.
        find(R.id.btn_live_video_enter_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ring.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.VISIBLE, find(R.id.layout_player_controller_landscape).getVisibility());
        assertEquals(View.GONE, find(R.id.layout_player_controller_portrait).getVisibility());
        assertEquals(View.GONE, find(R.id.layout_video_fragment_title_bar).getVisibility());

        // In full screen, back returns to portrait instead of finishing, and the single line stays
        // open.
        ring.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ring.getRequestedOrientation());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.GONE, find(R.id.layout_player_controller_landscape).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.layout_player_controller_portrait).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.layout_open_lock).getVisibility());
        assertFalse(ring.isFinishing());
        assertEquals(1, SimWorld.get().openLineCount());
    }

    @Test
    public void wrongPasswordDialogStoresTheNewPasswordAndReconnects() throws Exception
    {
        saveDevice(BELL);
        // The device's password now differs from the saved one, so opening fails authentication:
        // the password dialog shows and no line is open.
        SimWorld.get().device(BELL).password = "changed99";
        open(BELL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PasswordErrorAlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, SimWorld.get().openLineCount());

        ((EditText) dialog.findViewById(R.id.et_password_error_edit_password)).setText("changed99");
        dialog.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(1000);
        // The new password is written to the row, and the reconnect then shows video.
        assertEquals("changed99", row(BELL, "password"));
        assertShowsVideo();
    }

    @Test
    public void wrongPasswordCancelledLeavesRefreshSayingSo() throws Exception
    {
        saveDevice(BELL);
        SimWorld.get().device(BELL).password = "changed99";
        open(BELL);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_alert_negative).performClick();
        TextView refresh = find(R.id.player_fail_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // The refresh text joins the reason and the refresh word with a comma, and cancelling
        // leaves the saved password unchanged.
        assertEquals(mContext.getString(R.string.Unauthorized) + "," + mContext.getString(R.string.Refresh), refresh.getText().toString());
        assertEquals("bell1234", row(BELL, "password"));
    }

    @Test
    public void offlineDeviceShowsRefreshWhichReconnects() throws Exception
    {
        saveDevice(BELL);
        SimWorld.get().device(BELL).online = false;
        open(BELL);
        TextView refresh = find(R.id.player_fail_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(mContext.getString(R.string.Camera_Offline) + "," + mContext.getString(R.string.Refresh), refresh.getText().toString());
        // No frame has been drawn while the device is offline.
        assertNull(stream().getBitmap());

        SimWorld.get().device(BELL).online = true;
        // Tapping the refresh text retries the connection; once video arrives, the text is hidden.
        refresh.performClick();
        idle(1000);
        assertEquals(View.GONE, refresh.getVisibility());
        assertShowsVideo();
    }

    @Test
    public void newNotificationTokenIsSubscribedAndAPressWhileWatchingShowsItsToast() throws Exception
    {
        saveDevice(BELL);
        // the push token the add flow subscribed with; the device has since got a new notification token
        ContentValues values = new ContentValues();
        // Storing this app's FCM token marks the bell as subscribed with the current token, so
        // only the device's notification token differs.
        values.put("msgToken", PushService.getToken(PushService.CHANNEL_FCM));
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        helper.update(values, BELL);
        helper.close();
        // The device now reports notification token 4299; opening the live view must resubscribe
        // and store it in reserve2 with a fresh subscription time.
        SimWorld.get().device(BELL).notificationToken = 4299;
        open(BELL);
        idle(300);
        assertEquals("4299", row(BELL, "reserve2"));
        assertEquals("1", row(BELL, "notification"));
        assertTrue(Long.parseLong(row(BELL, "subscriptionTime")) > 0);

        // Exactly one subscriber receives the simulated press, and the live view shows the
        // doorbell toast while it is in front.
        assertEquals(1, SimWorld.get().pressDoorbell(BELL));
        idle(200);
        assertEquals(mContext.getString(R.string.SomeBodyPressedTheDoorBell), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPushSubscriptionKeepsTheVideoAndSaysSo() throws Exception
    {
        saveDevice(BELL);
        SimWorld.get().device(BELL).notificationToken = 4299;
        // With the push server refusing requests, the resubscription fails: the video must keep
        // playing, a toast reports the failure and the notification flag is saved as 0.
        SimWorld.get().pushServerDown = true;
        open(BELL);
        idle(300);
        assertShowsVideo();
        assertEquals(View.GONE, find(R.id.player_fail_refresh).getVisibility());
        assertEquals(mContext.getString(R.string.doorbell_main_do_not_disturb_mode_disable_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("0", row(BELL, "notification"));
    }

    @Test
    public void stationsDeviceStreamsThroughTheStationWhoseNameAPasswordRetryKeeps() throws Exception
    {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        saveDevice(HUB);
        // the station's list as an earlier visit saved it: the main screen cannot fetch it with the old password
        ContentValues values = new ContentValues();
        // The cached station list holds one paired camera, whose MAC the live view is opened with.
        values.put("pairedDevList", "[{\"mDevName\":\"Porch Cam\",\"mDevMac\":\"A4:C1:38:10:00:01\",\"mDevType\":768}]");
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        helper.update(values, HUB);
        helper.close();
        SimWorld.get().device(HUB).password = "changed99";
        open(HUB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password_error_edit_password)).setText("changed99");
        dialog.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(1000);
        assertShowsVideo();
        // One line in total: the paired camera streams through the station's connection.
        assertEquals(1, SimWorld.get().openLineCount());
        assertEquals("changed99", row(HUB, "password"));
        // The station's saved name is kept when the password retry rewrites the row.
        assertEquals("Home Station", row(HUB, "devName"));
        // the paired camera's own quality (70) and battery (88)
        assertEquals(R.drawable.ic_wifi_2, shadowOf(((ImageView) find(R.id.iv_wifi_quality)).getDrawable()).getCreatedFromResId());
        assertEquals(88, field(find(R.id.bv_battery), "mPercent"));

        // Porch Cam (P1, version 118) is not the station (S1): the station's V3.0.0 is not offered
        find(R.id.btn_fw_upgrade).performClick();
        idle(1000);
        String msg = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_alert_message)).getText().toString();
        assertFalse(msg, msg.contains("V3.0.0"));
    }

    @Test
    public void testToolBurnsTheScannedUidFromTheBurnFile() throws Exception
    {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        // The burn file is CSV with four fields per line; the scanned UID selects the second line,
        // and its second and fourth fields must reach the device along with the UID.
        File burn = new File(mContext.getFilesDir(), "uids.csv");
        try (FileWriter w = new FileWriter(burn))
        {
            w.write("LBDB-000001-OTHER,p1,k1,l1\nLBDB-000999-BURNX,p2p-pwd,wipn-key,lic-9\n");
        }
        // The test-tool settings point at the file; commit() writes synchronously, so the value is
        // stored before the live view opens.
        mContext.getSharedPreferences("TEST_TOOL", 0).edit().putString("UID_BURN_FILE_PATH", burn.getPath()).commit();
        saveDevice(BELL);
        RingActivity ring = open(BELL);
        assertEquals(View.VISIBLE, find(R.id.layout_player_controller_test_tool).getVisibility());

        find(R.id.btn_burn_uid).performClick();
        // The burn button starts the QR scanner for a result, with a flag telling it the scan is
        // for burning.
        Intent scan = shadowOf(ring).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScan.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("BURN_UID", false));
        // the scanner covers the live view; the line stays open for the burn
        mRing.pause().stop();
        mStopped = true;
        // Delivers the scanner's answer as if it had returned RESULT_OK with the scanned UID.
        shadowOf(ring).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("UID", "LBDB-000999-BURNX"));
        idle(300);

        SimWorld.Device bell = SimWorld.get().device(BELL);
        assertEquals("LBDB-000999-BURNX", bell.burnedUid);
        assertEquals("p2p-pwd", bell.burnedPwd);
        assertEquals("lic-9", bell.burnedLicense);
        // The test tool's fixed success toast text.
        assertEquals("UID烧录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testToolShowsAndFormatsTheTfCard() throws Exception
    {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        saveDevice(BELL);
        open(BELL);
        find(R.id.btn_tf_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        TextView free = info.findViewById(R.id.sd_info_dlg_free_size);
        // Sizes are shown with one decimal and a G suffix; after formatting, the free size must
        // equal the total.
        assertEquals("14.8G", ((TextView) info.findViewById(R.id.sd_info_dlg_total_size)).getText().toString());
        assertEquals("14.6G", free.getText().toString());

        info.findViewById(R.id.btn_foramt_sd_card).performClick();
        // Formatting asks for confirmation in a second dialog on top of the info dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(300);
        assertEquals("14.8G", free.getText().toString());
        assertEquals(mContext.getString(R.string.remote_sd_card_format_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testToolChecksTheFirmwareServerOrCustomUrlAndSleepNowSaysUnsupported() throws Exception
    {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        saveDevice(BELL);
        // With this reported version the server offers V2.1.0, whose notes must appear in the
        // offer dialog.
        SimWorld.get().device(BELL).fwVersionCode = 200;
        open(BELL);
        find(R.id.btn_fw_upgrade).performClick();
        idle(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        String msg = ((TextView) offer.findViewById(R.id.dialog_custom_alert_message)).getText().toString();
        assertTrue(msg, msg.contains("V2.1.0") && msg.contains("Two lock outputs."));
        offer.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(200);
        // Confirming the offer sends the firmware file's URL to the device.
        assertEquals("http://firmware.example:8080/fw/files/LinkBell_M6ProL_210.bin", SimWorld.get().device(BELL).fwUpgradeUrl);

        // Sleep-now only shows the test tool's unsupported toast.
        find(R.id.btn_sleep_now).performClick();
        assertEquals("该功能暂不支持", ShadowToast.getTextOfLatestToast());

        // FW_SRC 1 switches to the custom URL, which reaches the device without an offer dialog
        // being confirmed.
        mContext.getSharedPreferences("TEST_TOOL", 0).edit().putInt("FW_SRC", 1)
                .putString("FW_CUSTOM_SRC_URL", "http://firmware.example:8080/custom.bin").apply();
        find(R.id.btn_fw_upgrade).performClick();
        idle(200);
        assertEquals("http://firmware.example:8080/custom.bin", SimWorld.get().device(BELL).fwUpgradeUrl);
    }

    private static byte[] bytes(ByteBuffer b)
    {
        // Copies only the bytes between position and limit, i.e. the encoded frame, not the whole
        // 100000-byte buffer.
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    @Test
    public void framesBeforeTheFirstIdrAreNotShownAndFullQueuesDropFrames() throws Exception
    {
        saveDevice(BELL);
        Picture picture = Picture.create(320, 240, ColorSpace.YUV420J);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // The first frame from a new encoder is the key frame; the next one from the same encoder
        // is a P frame.
        byte[] idr = bytes(encoder.encodeFrame(picture, ByteBuffer.allocate(100000)).getData());
        byte[] p = bytes(encoder.encodeFrame(picture, ByteBuffer.allocate(100000)).getData());
        // The simulated stream waits in EasyCamApi.getInstance() meanwhile: only these frames reach the view.
        synchronized (EasyCamApi.class)
        {
            open(BELL);
            // The SDK's stream callback is private, so it is fetched by reflection and fed frames
            // directly.
            Method get = EasyCamApi.class.getDeclaredMethod("getAVStreamCallback");
            get.setAccessible(true);
            EasyCamApi.EasyCamAVStreamCallback sdk = (EasyCamApi.EasyCamAVStreamCallback) get.invoke(EasyCamApi.getInstance());
            // With the fourth argument 0 the frame is not shown; the same bytes sent with 1
            // produce a bitmap.
            sdk.receiveVideoStream(1, idr, 78, 0, 0, 320, 240, 80, 0);
            idle(300);
            assertNull(stream().getBitmap());
            sdk.receiveVideoStream(1, idr, 78, 1, 66, 320, 240, 80, 0);
            idle(300);
            assertNotNull(stream().getBitmap());

            // 200 video frames and 600 audio packets pushed in a tight loop overflow both queues,
            // which log the full-queue messages checked below.
            for (int i = 0; i < 200; i++)
            {
                sdk.receiveVideoStream(1, p, 78, 0, 133 + i, 320, 240, 80, 0);
            }
            for (int i = 0; i < 600; i++)
            {
                // 640-byte silent audio packets with timestamps 20 ms apart.
                sdk.receiveAudioStream(1, new byte[640], 140, 0, i * 20);
            }
        }
        assertTrue(ShadowLog.getLogsForTag("LinkBell").stream().anyMatch(l -> l.msg.equals("video queue is full")));
        assertTrue(ShadowLog.getLogsForTag("LinkBell").stream().anyMatch(l -> l.msg.equals("audio queue is full")));
    }
}
