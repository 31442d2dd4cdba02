/*
 * Robolectric tests for the media screens: the drawer's local list of recordings and snapshots,
 * the full-screen video player, and the remote SD card screen reached from a device row or a
 * station grid cell. Each test builds its state through the AppTestBase helpers and the SimWorld
 * device simulator, clicks views, and then takes the intent the shadow recorded and starts the
 * next screen by hand. The idle calls let queued work finish before values are read.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rallaria.easycamsdk.SimWorld;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.activity.PhotoListActivity;
import com.rallaria.linkbell.sdk.activity.RemoteSdCardActivity;
import com.rallaria.linkbell.sdk.activity.VideoPlayerActivity;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;

import cn.jzvd.Jzvd;

public class MediaTest extends AppTestBase
{
    /**
     * UID of the simulated camera, used both for file names and for SimWorld lookups.
     */
    private static final String CAM = "LBCM-000101-CAMAA";

    @Test
    public void drawerMediaListsNewestFirstAndOpensEach() throws Exception
    {
        // Writing into the app's own recording directory is what makes the files show up in the
        // media list.
        File dir = Paths.getRecordingDirectory(mContext, Paths.getAppName(mContext));
        File video = new File(dir, Paths.getFormattedName(CAM, "mp4", 0));
        EasyRecord record = new EasyRecord();
        // Opens a 64x64 MP4 that the encoded frames below are written into.
        record.createMp4File(video.getPath(), 64, 64, 16000);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        for (int i = 0; i < 3; i++)
        {
            // Each pass encodes a blank 64x64 YUV420J picture and writes it at timestamps 0, 66
            // and 132, so the file holds three real H.264 frames.
            ByteBuffer frame = encoder.encodeFrame(Picture.create(64, 64, ColorSpace.YUV420J), ByteBuffer.allocate(65536)).getData();
            record.writeVideoData(frame, frame.remaining(), i * 66);
        }
        // Zero is the success result, so the video must be finalised before the list reads it.
        assertEquals(0, record.closeMp4File());
        // Dating the video one minute back makes the snapshot written next the newer file, which
        // lets the order check below prove newest first.
        video.setLastModified(System.currentTimeMillis() - 60000);
        new SnapshotTask(mContext, CAM, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        {
        }.execute();
        // Gives the snapshot task time to write its JPEG before the list is built.
        idle(300);
        // A file of another type in the same folder; the count of 2 below shows it is left out.
        new File(dir, "notes.txt").createNewFile();

        PhotoListActivity list = (PhotoListActivity) openMedia();
        ListView lv = list.findViewById(R.id.lv_photo_list);
        // Two rows, the snapshot and the video; the text file is not listed.
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(((File) lv.getAdapter().getItem(0)).getName().endsWith(".jpg"));
        assertEquals(video, lv.getAdapter().getItem(1));
        assertEquals(View.GONE, list.findViewById(R.id.tv_photo_list_empty).getVisibility());

        // A snapshot row opens in a dialog whose content view is an ImageView, not in a separate
        // activity.
        shadowOf(lv).performItemClick(0);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertTrue(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        // A video row instead starts VideoPlayerActivity, passing the path, the name and a content
        // URI as extras.
        shadowOf(lv).performItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), intent.getStringExtra("VIDEO_PATH"));
        assertEquals(video.getName(), intent.getStringExtra("VIDEO_NAME"));
        assertTrue(intent.getStringExtra("VIDEO_URL").startsWith("content://"));

        VideoPlayerActivity player = start(VideoPlayerActivity.class, intent);
        MyJzvdStd jz = player.findViewById(R.id.jz_video);
        // The player opens full screen with the file's name at the end of the source URL.
        assertEquals(Jzvd.SCREEN_FULLSCREEN, jz.screen);
        assertTrue(jz.jzDataSource.getCurrentUrl().toString().endsWith("/" + video.getName()));
        // Both the player's back button and the system back key must finish the activity; the
        // second check uses a fresh instance.
        jz.backButton.performClick();
        assertTrue(player.isFinishing());

        VideoPlayerActivity again = start(VideoPlayerActivity.class, intent);
        again.onBackPressed();
        assertTrue(again.isFinishing());

        // a path without its content URI: the cover comes from the file
        Intent noUrl = new Intent(intent);
        noUrl.removeExtra("VIDEO_URL");
        assertEquals(Jzvd.SCREEN_FULLSCREEN, ((MyJzvdStd) start(VideoPlayerActivity.class, noUrl).findViewById(R.id.jz_video)).screen);
    }

    @Test
    public void emptyMediaListSaysSo() throws Exception
    {
        Activity list = openMedia();
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_photo_list)).getAdapter().getCount());
        TextView empty = list.findViewById(R.id.tv_photo_list_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mContext.getString(R.string.photo_list_empty), empty.getText().toString());
    }

    @Test
    public void playerWithoutPathShowsErrorWhoseOkCloses()
    {
        // With no extras the player has no path, so it shows the failure snackbar.
        VideoPlayerActivity player = start(VideoPlayerActivity.class, new Intent(mContext, VideoPlayerActivity.class));
        TextView text = player.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(mContext.getString(R.string.video_play_start_fail), text.getText().toString());
        // The snackbar's action is the OK that closes the player.
        player.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void remotePlaybackShowsSdCardAndFormats() throws Exception
    {
        saveDevice(CAM);
        Activity main = launch();
        idle(500);
        ListView lv = main.findViewById(R.id.lv_device_list);
        // Builds the first device row and clicks its remote-play button; the started intent
        // carries the device to the SD card screen.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_device_remote_play).performClick();
        RemoteSdCardActivity sd = start(RemoteSdCardActivity.class, shadowOf(main).getNextStartedActivity());
        // The sizes are shown in gigabytes to one decimal place, e.g. 18210 MB / 1024 ≈ 17.78,
        // which is shown as 17.8G.
        assertSizes(sd, "29.7G", "17.8G");

        sd.findViewById(R.id.btn_remote_sd_card_format).performClick();
        idle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Before the confirm button is pressed, the simulated card is still unchanged.
        assertEquals(18210, SimWorld.get().device(CAM).sdFreeMB);
        confirm.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(300);
        // After formatting, free space equals the whole card, 30436 MB, so both labels read 29.7G.
        assertEquals(30436, SimWorld.get().device(CAM).sdFreeMB);
        assertSizes(sd, "29.7G", "29.7G");
    }

    @Test
    public void stationGridRemotePlaybackShowsTheStationDevicesCard() throws Exception
    {
        // A camera paired to a station under its MAC, with small card sizes.
        SimWorld.Device cam = SimWorld.get().paired("LBCS-000401-HUBAA", "A4:C1:38:10:00:01");
        cam.sdTotalMB = 900;
        cam.sdFreeMB = 300;
        saveDevice("LBCS-000401-HUBAA");
        Activity main = launch();
        idle(500);
        ListView lv = main.findViewById(R.id.lv_device_list);
        GridView grid = lv.getAdapter().getView(0, null, lv).findViewById(R.id.GridView_device_list_item_station);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_station_grid_item_remote_play).performClick();
        RemoteSdCardActivity sd = start(RemoteSdCardActivity.class, shadowOf(main).getNextStartedActivity());
        // Sizes under a gigabyte are shown in megabytes, so 900 and 300 MB appear as 900M and
        // 300M.
        assertSizes(sd, "900M", "300M");
    }

    @Test
    public void connectFailureOffersRetry()
    {
        saveDevice(CAM);
        // The camera is taken offline before the screen starts, so its first connect fails.
        SimWorld.get().device(CAM).online = false;
        RemoteSdCardActivity sd = start(RemoteSdCardActivity.class,
                new Intent(mContext, RemoteSdCardActivity.class).putExtra("UID", CAM));
        Dialog fail = ShadowDialog.getLatestDialog();
        assertTrue(fail.isShowing());
        assertTrue(((TextView) fail.findViewById(R.id.dialog_custom_alert_message)).getText().toString()
                .contains(mContext.getString(R.string.Camera_Offline)));
        // The camera is brought back online before the retry, so the retry from the dialog's
        // positive button succeeds and loads the sizes.
        SimWorld.get().device(CAM).online = true;
        fail.findViewById(R.id.dialog_custom_alert_positive).performClick();
        idle(300);
        assertSizes(sd, "29.7G", "17.8G");
    }

    /**
     * Launches the main screen, fires the drawer's media menu item, and starts the
     * PhotoListActivity that this requested.
     */
    private Activity openMedia() throws Exception
    {
        Activity main = launch();
        ((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_menu_id_media, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return start(PhotoListActivity.class, intent);
    }

    /**
     * Checks the total and free size labels of an SD card screen against the expected text.
     */
    private static void assertSizes(Activity sd, String total, String free)
    {
        assertEquals(total, ((TextView) sd.findViewById(R.id.tv_remote_sd_card_total_size)).getText().toString());
        assertEquals(free, ((TextView) sd.findViewById(R.id.tv_remote_sd_card_free_size)).getText().toString());
    }
}
