/*
 * Exercises the main screen's jobs and rules from the launcher against the simulated device world:
 * the device list with its thumbnails and online text, pull-to-refresh, deleting with
 * unsubscription and retry, notification subscription and renewal, the station grid, firmware
 * tips, adding, the network error bar, exit, the solar guide and the drawer. Small helpers write
 * and read device columns in the database, build rows and grid cells from adapters, fire the
 * refresh listener and press dialog buttons. The vendor setting and the solar first-setup flag are
 * static and are reset after each test.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.push.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The jobs of the main screen, each driven from the launcher. */
public class MainScreenTest extends AppTestBase
{
    /**
     * The tests rely on list rows appearing in the order the devices were saved.
     */
    static final String CAM = "LBCM-000101-CAMAA", BELL = "LBDB-000201-BELLA", OLD = "LBDB-000301-BELLB",
            HUB = "LBCS-000401-HUBAA";
    /**
     * One day in milliseconds, for subscription ages: a subscription 91 days old is renewed, one
     * 89 days old is kept.
     */
    static final long DAY = 86400000L;

    /** The user allowed the storage and microphone permissions the launcher asks for. */
    @Before
    public void grantPermissions()
    {
        // Granted before each test so the launcher finds storage and microphone permission already
        // given.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void resetVendor()
    {
        // Reset to no vendor and the flag cleared, not restored to earlier values, because both
        // are static and would otherwise leak into later tests.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_NONE;
        AppConstants.isA6SolarPanelFirstSetup = false;
    }

    // ---- helpers shared with MainScreenRulesTest ----

    /** Changes columns of a saved device, as the add flow or an earlier run left them. */
    void put(String uid, Object... kv)
    {
        ContentValues values = new ContentValues();
        // Arguments alternate column name and value, and each value is stored as String.valueOf of
        // it, e.g. put(uid, "notification", 1) stores "1".
        for (int i = 0; i < kv.length; i += 2)
        {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        helper.update(values, uid);
        helper.close();
    }

    /** A column of the saved device, or null when the device is gone. */
    String column(String uid, String name)
    {
        DevListDatabaseHelper helper = new DevListDatabaseHelper(mContext);
        Cursor c = helper.query(uid);
        // moveToFirst is false when no row matches, which is how a deleted device reads as null.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        c.close();
        helper.close();
        return value;
    }

    /** A device added and subscribed by the add flow with this app's push token. */
    void saveSubscribed(String uid, long subscribedAt)
    {
        saveDevice(uid);
        // Subscribes on the simulated push server with the token and notification token the app
        // would use.
        String token = PushService.getToken(AppConstants.getPushArg(uid));
        int notificationToken = SimWorld.get().device(uid).notificationToken;
        EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid),
                token, "x", notificationToken);
        // The row then records the same subscription, with a chosen time so tests can set its age.
        put(uid, "notification", 1, "msgToken", token, "subscriptionTime", subscribedAt);
    }

    static View row(Activity main, int i)
    {
        ListView list = main.findViewById(R.id.lv_device_list);
        // Builds a fresh view for row i from the adapter, so it reflects the adapter's current
        // data regardless of layout.
        return list.getAdapter().getView(i, null, list);
    }

    static GridView grid(Activity main)
    {
        return row(main, 0).findViewById(R.id.GridView_device_list_item_station);
    }

    /** A cell of the station row as the list shows it now. */
    static View cell(Activity main, int i)
    {
        GridView grid = grid(main);
        return grid.getAdapter().getView(i, null, grid);
    }

    /** The pull-down gesture's effect: the list's refresh listener runs. */
    static void pull(Activity main) throws Exception
    {
        // SwipeRefreshLayout keeps its listener in a private field; calling it directly runs the
        // refresh without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
        idle(300);
    }

    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawableRes(View view)
    {
        // The resource id the drawable was created from; -1 when it did not come from a resource,
        // as with a cached bitmap thumbnail.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static void click(View view)
    {
        view.performClick();
        idle(300);
    }

    /** Presses the positive (OK / retry) button of the dialog on top. */
    static void confirm()
    {
        // Fails unless a dialog is showing, so a missing confirmation step is reported here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.dialog_custom_alert_positive));
    }

    static Intent next(Activity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Starts an intent the app sent, by the class its component names. */
    Activity open(Intent intent) throws Exception
    {
        // Resolves the activity class by name and starts it with the app's own intent, keeping its
        // extras.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static String cls(Intent intent)
    {
        // The greedy pattern strips everything up to the last dot, so "com.x.RingActivity" and
        // ".RingActivity" both give "RingActivity".
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    // ---- jobs ----

    @Test
    public void listShowsSavedThumbnailOrDefaultAndOfflineState() throws Exception
    {
        saveDevice(CAM);
        saveDevice(OLD);
        // Only CAM gets a cached 8x8 thumbnail under the name the list reads; OLD has none and
        // falls back to the default picture.
        new FileCache(mContext).saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                "Thumbnail_" + CAM + "_large", true);
        Activity main = launch();

        View cam = row(main, 0), old = row(main, 1);
        assertTrue(((ImageView) cam.findViewById(R.id.iv_device_list_item_img)).getDrawable() instanceof BitmapDrawable);
        // -1 means the picture came from the cached bitmap, not from a resource.
        assertEquals(-1, drawableRes(cam.findViewById(R.id.iv_device_list_item_img)));
        assertEquals(R.drawable.default_thumbnail, drawableRes(old.findViewById(R.id.iv_device_list_item_img)));
        assertEquals("Back Door", text(old, R.id.tv_device_list_item_name));
        assertEquals(OLD, text(old, R.id.tv_device_list_item_uid));
        assertEquals(main.getString(R.string.doorbell_main_device_online), text(cam, R.id.tv_dev_list_item_online_status));
        assertEquals(main.getString(R.string.doorbell_main_device_offline), text(old, R.id.tv_dev_list_item_online_status));
    }

    @Test
    public void pullToRefreshQueriesTheOnlineStateAgain() throws Exception
    {
        saveDevice(CAM);
        Activity main = launch();
        // The device goes offline only after launch, so only a fresh query can change the row's
        // text.
        SimWorld.get().device(CAM).online = false;

        pull(main);

        assertEquals(main.getString(R.string.doorbell_main_device_offline),
                text(row(main, 0), R.id.tv_dev_list_item_online_status));
    }

    @Test
    public void deleteUnsubscribesFirstAndOffersRetryWhenThatFails() throws Exception
    {
        saveSubscribed(CAM, System.currentTimeMillis());
        Activity main = launch();
        // With the push server down, the unsubscription fails: the device must stay saved, and a
        // failure dialog offers to retry.
        SimWorld.get().pushServerDown = true;

        click(row(main, 0).findViewById(R.id.btn_device_delete));
        confirm();
        assertEquals(main.getString(R.string.device_delete_false),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_alert_title)).getText().toString());
        assertNotNull(column(CAM, "uid"));

        SimWorld.get().pushServerDown = false;
        // Retrying with the server back deletes the row and the subscription, empties the list and
        // shows the prompt.
        confirm();
        assertNull(column(CAM, "uid"));
        assertEquals(0, SimWorld.get().subscriptions(CAM).size());
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_device_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_device_promopt).getVisibility());
        assertEquals(main.getString(R.string.device_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationButtonSubscribesAndDoNotDisturbUnsubscribes() throws Exception
    {
        saveDevice(BELL);
        // The row carries this app's FCM token, so the button subscribes with it.
        put(BELL, "msgToken", PushService.getToken(PushService.CHANNEL_FCM));
        Activity main = launch();

        click(row(main, 0).findViewById(R.id.btn_device_disturb));
        // Rows are rebuilt from the adapter after each click, so the icon reflects the new state.
        assertEquals(R.drawable.ic_notification_enabled, drawableRes(row(main, 0).findViewById(R.id.btn_device_disturb)));
        assertEquals("1", column(BELL, "notification"));
        assertEquals(1, SimWorld.get().pressDoorbell(BELL));

        // Turning notifications off needs a confirmation; afterwards a press reaches no
        // subscriber.
        click(row(main, 0).findViewById(R.id.btn_device_disturb));
        confirm();
        assertEquals(R.drawable.ic_notification_disabled, drawableRes(row(main, 0).findViewById(R.id.btn_device_disturb)));
        assertEquals("0", column(BELL, "notification"));
        assertEquals(0, SimWorld.get().pressDoorbell(BELL));
    }

    @Test
    public void oldSubscriptionRenewedAndFirstOneTimeStamped() throws Exception
    {
        long now = System.currentTimeMillis();
        // CAM was subscribed 91 days ago and BELL 89 days ago; OLD is marked as subscribed but has
        // no subscription time.
        saveSubscribed(CAM, now - 91 * DAY);
        saveSubscribed(BELL, now - 89 * DAY);
        saveDevice(OLD);
        put(OLD, "notification", 1);
        for (String uid : new String[]{CAM, BELL})   // the push server has dropped both subscriptions
        {
            EasyCamApi.getInstance().unSubscribe(uid, "", "", PushService.getToken(PushService.CHANNEL_FCM), 0);
        }
        // Launch renews CAM's old subscription with a new time and a live subscriber, leaves
        // BELL's untouched, and only stamps OLD with the current time without subscribing it.
        launch();

        assertTrue(Long.parseLong(column(CAM, "subscriptionTime")) >= now);
        assertEquals(1, SimWorld.get().pressDoorbell(CAM));
        assertEquals(String.valueOf(now - 89 * DAY), column(BELL, "subscriptionTime"));
        assertEquals(0, SimWorld.get().pressDoorbell(BELL));
        assertTrue(Long.parseLong(column(OLD, "subscriptionTime")) >= now);
        assertEquals(0, SimWorld.get().subscriptions(OLD).size());
    }

    @Test
    public void stationRowShowsPairedDevicesThatCanBeOpenedSetUpDeletedAndAdded() throws Exception
    {
        saveDevice(HUB);
        // A second station that is set up and online, with a cached list of one camera.
        SimWorld.Device second = SimWorld.get().device("LBCS-000601-NEWST");
        second.awaitingSetup = false;
        second.online = true;
        saveDevice(second.uid);
        put(second.uid, "pairedDevList", "[{\"mDevName\":\"Driveway Cam\",\"mDevMac\":\"A4:C1:38:20:00:01\"}]");
        Activity main = launch();

        // the list as laid out: binding the second station's row leaves the first row's grid as it was
        ListView list = main.findViewById(R.id.lv_device_list);
        // Measuring and laying out creates the real child views, so the grid actually on screen is
        // checked rather than a freshly built one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        GridView shown = list.getChildAt(0).findViewById(R.id.GridView_device_list_item_station);
        assertEquals(2, list.getChildCount());
        // Three cells: HUB's two paired devices plus the add cell.
        assertEquals(3, shown.getAdapter().getCount());
        assertEquals("Porch Cam", ((ESDevListParam.ESDevListInfo) shown.getAdapter().getItem(0)).mDevName);
        assertEquals("Porch Cam", text(cell(main, 0), R.id.tv_station_grid_item_name));

        // a tap in the first station's grid leaves the second station's grid as it was
        click(shown.getAdapter().getView(0, null, shown).findViewById(R.id.iv_station_grid_item_img));
        // The second station's grid still holds its one device plus the add cell.
        assertEquals(2, ((GridView) list.getChildAt(1).findViewById(R.id.GridView_device_list_item_station)).getAdapter().getCount());
        Intent live = next(main);
        assertEquals("RingActivity", cls(live));
        assertEquals(HUB, live.getStringExtra("UID"));
        // The live view gets the station's UID and the paired device's MAC.
        assertEquals("A4:C1:38:10:00:01", live.getStringExtra("MAC"));
        assertFalse(open(live).isFinishing());

        click(cell(main, 0).findViewById(R.id.btn_station_grid_item_setting));
        Intent setting = next(main);
        assertEquals("DoorBellSettingActivity", cls(setting));
        // The settings intent carries the paired device's type.
        assertEquals(768, setting.getIntExtra("DEV_TYPE", 0));
        assertFalse(open(setting).isFinishing());

        click(cell(main, 2).findViewById(R.id.layout_station_grid_item_add));
        Intent add = next(main);
        assertEquals("DeviceSelectTwoActivity", cls(add));
        assertEquals(HUB, add.getStringExtra("StationUID"));

        // Deleting cell 1 removes that device from the station and from the cached list in the
        // database, leaving one device plus the add cell.
        click(cell(main, 1).findViewById(R.id.btn_station_grid_item_delete));
        confirm();
        assertEquals(1, SimWorld.get().device(HUB).paired.size());
        assertEquals(2, grid(main).getAdapter().getCount());
        assertFalse(column(HUB, "pairedDevList").contains("Side Gate"));
    }

    @Test
    public void stationDeviceDeleteRetriedAfterTheStationWasUnreachable() throws Exception
    {
        saveDevice(HUB);
        Activity main = launch();
        // The station goes offline after launch, so the delete fails and a platform AlertDialog
        // offers a retry.
        SimWorld.get().device(HUB).online = false;
        click(cell(main, 1).findViewById(R.id.btn_station_grid_item_delete));
        confirm();
        android.app.AlertDialog failed = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());

        SimWorld.get().device(HUB).online = true;
        click(failed.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(1, SimWorld.get().device(HUB).paired.size());
        assertEquals(main.getString(R.string.device_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareTipForANewerVersionOnly() throws Exception
    {
        saveDevice(CAM);
        saveDevice(BELL);
        Activity main = launch();
        idle(1500);

        // CAM's row shows the tip icon and BELL's the normal one.
        assertEquals(R.drawable.ic_device_setting_tip, drawableRes(row(main, 0).findViewById(R.id.btn_device_setting)));
        assertEquals(R.drawable.ic_device_setting_normal, drawableRes(row(main, 1).findViewById(R.id.btn_device_setting)));
        click(row(main, 0).findViewById(R.id.btn_device_setting));
        Intent setting = next(main);
        // NEW_FW 1 tells the settings screen that a newer version exists.
        assertEquals(1, setting.getIntExtra("NEW_FW", 0));
        assertEquals(CAM, setting.getStringExtra("UID"));
        assertFalse(open(setting).isFinishing());
    }

    @Test
    public void addDeviceFromTheButtonAndTheMenu() throws Exception
    {
        Activity main = launch();

        click(main.findViewById(R.id.fb_doorbell_main_add_device));
        Intent fromButton = next(main);
        assertEquals("DeviceSelectTwoActivity", cls(fromButton));
        assertFalse(open(fromButton).isFinishing());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // The toolbar's add action opens the same screen as the floating button.
        assertEquals("DeviceSelectTwoActivity", cls(next(main)));
    }

    @Test
    public void networkErrorBarOpensNetworkDetect() throws Exception
    {
        saveDevice(CAM);
        Activity main = launch();
        View bar = main.findViewById(R.id.layout_doorbell_main_network_error);
        // Polls up to 60 times at 200 ms, 12 s in all, for the error bar, and stops as soon as it
        // is visible.
        for (int i = 0; i < 60 && bar.getVisibility() != View.VISIBLE; i++)
        {
            idle(200);
        }
        assertEquals(View.VISIBLE, bar.getVisibility());

        click(bar);
        Intent detect = next(main);
        assertEquals("NetworkDetectActivity", cls(detect));
        // The detect screen receives the saved UIDs as a list, with the only device first.
        assertEquals(CAM, detect.getStringArrayListExtra("uidList").get(0));
        assertFalse(open(detect).isFinishing());
    }

    @Test
    public void backTwiceExits() throws Exception
    {
        Activity main = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back only shows the exit prompt; a second back finishes the screen.
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.app_exit_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void solarPanelGuideAfterAnA6SolarCameraWasAdded() throws Exception
    {
        Activity main = launch();
        Intent show = new Intent("action.show_solar_panel_installation");

        main.sendBroadcast(show);
        idle(100);
        // Without the first-setup flag, the broadcast shows no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());

        AppConstants.isA6SolarPanelFirstSetup = true;
        main.sendBroadcast(show);
        idle(100);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.a6_solar_panel_installation_title), text(guide.getWindow().getDecorView(),
                R.id.tv_red_led_not_blinking_title));
        // Showing the guide clears the flag, so the next broadcast would not show it again.
        assertFalse(AppConstants.isA6SolarPanelFirstSetup);
        click(guide.findViewById(R.id.btn_alert_dialog_close));
        assertFalse(guide.isShowing());
    }

    /** Opens a drawer item; returns the screen started, or null. */
    Intent drawer(Activity main, int id)
    {
        NavigationView navi = main.findViewById(R.id.main_navigation_view);
        // Fails if the item is hidden for the current vendor before it is triggered.
        assertTrue(navi.getMenu().findItem(id).isVisible());
        navi.getMenu().performIdentifierAction(id, 0);
        idle(100);
        // Null when the item starts no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception
    {
        Activity main = launch();
        NavigationView navi = main.findViewById(R.id.main_navigation_view);
        // The default vendor hides the FAQ, test-tool and diagnosis items.
        assertFalse(navi.getMenu().findItem(R.id.drawer_menu_id_faq).isVisible());
        assertFalse(navi.getMenu().findItem(R.id.drawer_menu_id_test_tool).isVisible());
        assertFalse(navi.getMenu().findItem(R.id.drawer_menu_id_fcm_diagnosis).isVisible());
        assertEquals("PhotoListActivity", cls(drawer(main, R.id.drawer_menu_id_media)));
        Intent about = drawer(main, R.id.drawer_menu_id_about);
        assertEquals("AboutActivity", cls(about));
        assertFalse(open(about).isFinishing());
        Intent mail = drawer(main, R.id.drawer_menu_id_feedback);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The feedback item wraps an email intent in a chooser.
        assertEquals("mailto:support@vendor-f.example",
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_SAFE2HOME;
        // Relaunching picks up the new vendor, which hides the messages item and shows FAQ.
        main = launch();
        assertFalse(((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu()
                .findItem(R.id.drawer_menu_id_message).isVisible());
        Intent faq = drawer(main, R.id.drawer_menu_id_faq);
        assertEquals("FAQActivity", cls(faq));
        assertFalse(open(faq).isFinishing());

        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        main = launch();
        Intent tool = drawer(main, R.id.drawer_menu_id_test_tool);
        assertEquals("TestToolConfigActivity", cls(tool));
        assertFalse(open(tool).isFinishing());
        assertEquals("MessagesActivity", cls(drawer(main, R.id.drawer_menu_id_message)));
    }

    @Test
    public void doorbellPressReachesTheMessagesScreen() throws Exception
    {
        saveDevice(BELL);
        Activity main = launch();
        // Subscribes the bell from its row so the press below has a receiver.
        click(row(main, 0).findViewById(R.id.btn_device_disturb));

        assertEquals(1, SimWorld.get().pressDoorbell(BELL));
        idle(100);
        List<LinkBellSdk.DoorbellPush> pushes = LinkBellSdk.getInstance().getReceivedPushes();
        // The last push the app received is for the pressed bell.
        assertEquals(BELL, pushes.get(pushes.size() - 1).uid);

        // Relaunched under the test-tool vendor, whose drawer shows the messages item.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        main = launch();
        Activity messages = open(drawer(main, R.id.drawer_menu_id_message));
        ListView list = messages.findViewById(R.id.lv_messages);
        // The first message names the bell.
        assertTrue(list.getAdapter().getItem(0).toString().contains("Front Door"));
    }

    // ---- rules ----

    @Test
    public void onlineStateFollowsQueryResultAndLastLoginSeconds() throws Exception
    {
        long now = System.currentTimeMillis();
        SimWorld.Device bell = SimWorld.get().device(BELL), old = SimWorld.get().device(OLD);
        // The query reports BELL offline, but its last login was 60 s ago; OLD's was 120 s ago.
        bell.online = false;
        bell.lastSeenMs = now - 60000;
        old.lastSeenMs = now - 120000;
        // Saved in this order, so rows 0 to 3 are BELL, OLD, the never-seen camera and CAM.
        for (String uid : new String[]{BELL, OLD, "LBCM-000501-NEWCM", CAM})
        {
            saveDevice(uid);
        }
        put(CAM, "uid", "LBCM-999999-GONEE");   // unknown to the server
        Activity main = launch();

        String on = main.getString(R.string.doorbell_main_device_online);
        String off = main.getString(R.string.doorbell_main_device_offline);
        String[] expected = {on, off, off, off};   // seen 60 s ago, 120 s ago, never, unknown uid
        for (int i = 0; i < 4; i++)
        {
            assertEquals(expected[i], text(row(main, i), R.id.tv_dev_list_item_online_status));
        }
    }

    @Test
    public void deleteWithoutSubscriptionDoesNotNeedThePushServer() throws Exception
    {
        saveDevice(BELL);
        Activity main = launch();
        SimWorld.get().pushServerDown = true;

        click(row(main, 0).findViewById(R.id.btn_device_delete));
        // Cancelling keeps the device; the second attempt is confirmed.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_alert_negative));
        assertNotNull(column(BELL, "uid"));
        click(row(main, 0).findViewById(R.id.btn_device_delete));
        confirm();
        // Deleted while the push server is down, because no subscription was recorded for the
        // bell.
        assertNull(column(BELL, "uid"));
        assertEquals(main.getString(R.string.device_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationListMarkedOfflineWhenUnreachableAndRefreshedFromTheStation() throws Exception
    {
        saveDevice(HUB);
        // A cached list of one camera marked online; while the station is unreachable, the grid
        // shows it as offline next to the add cell.
        put(HUB, "pairedDevList", "[{\"mDevName\":\"Porch Cam\",\"mDevMac\":\"A4:C1:38:10:00:01\",\"mOnlineStatus\":1}]");
        SimWorld.Device hub = SimWorld.get().device(HUB);
        hub.online = false;
        Activity main = launch();
        String off = main.getString(R.string.doorbell_main_device_offline);
        assertEquals(off, text(cell(main, 0), R.id.tv_station_grid_item_online_status));
        assertEquals(2, grid(main).getAdapter().getCount());

        hub.online = true;
        // Once the station answers, refresh fetches its list: two devices plus the add cell, the
        // first online and the second offline.
        pull(main);
        assertEquals(3, grid(main).getAdapter().getCount());
        assertEquals(main.getString(R.string.doorbell_main_device_online),
                text(cell(main, 0), R.id.tv_station_grid_item_online_status));
        assertEquals(off, text(cell(main, 1), R.id.tv_station_grid_item_online_status));
    }

    @Test
    public void firmwareCheckOnlyWithAVersionAndNoTipWithoutAnAnswer() throws Exception
    {
        saveDevice(BELL);
        saveDevice(CAM);
        saveDevice(OLD);
        put(CAM, "reserve3", 0);                // no firmware version known yet: not checked
        put(OLD, "productName", "LinkBell#");   // the request loses its model name: the server refuses it
        Activity main = launch();
        idle(1500);

        int[] expected = {0, -2, -2};   // checked, no newer version; CAM and OLD would have one
        for (int i = 0; i < 3; i++)
        {
            click(row(main, i).findViewById(R.id.btn_device_setting));
            // The default is 9, so a missing extra fails instead of passing as 0.
            assertEquals(expected[i], next(main).getIntExtra("NEW_FW", 9));
        }
    }
}
