/*
 * Plays one recorded video full screen and, on the way, makes sure a 1280x720 cover bitmap exists
 * in the FileCache for the video path. onCreate reads the path, name and optional content URI from
 * the launching Intent, builds or loads the cover, then starts the JZ player. A back tap in the
 * player closes the activity. The lifecycle overrides pass resume, pause, back and destroy on to
 * the static Jzvd calls, so the player follows the activity's state. With no path, only a Snackbar
 * with an OK button that closes the screen is shown.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends AppCompatActivity {

    private RelativeLayout mRootLayout;
    private MyJzvdStd myJzvdStd;
    /**
     * Content URI from the VIDEO_URL extra; it stays null when that extra is missing or empty.
     */
    private Uri mVideoUrl;
    private FileCache mFileCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mRootLayout = findViewById(R.id.video_player_root_layout);
        myJzvdStd = findViewById(R.id.jz_video);
        mFileCache = new FileCache(this);

        // VIDEO_PATH decides whether anything plays, VIDEO_URL is only needed for the Android Q
        // cover and the Glide load, and VIDEO_NAME is the title and file name.
        String videoPath = this.getIntent().getStringExtra("VIDEO_PATH");
        String videoUrl = this.getIntent().getStringExtra("VIDEO_URL");
        String videoName = this.getIntent().getStringExtra("VIDEO_NAME");

        if (!TextUtils.isEmpty(videoUrl)) {
            mVideoUrl = Uri.parse(videoUrl);
        }


        // A null or empty path skips all playback and falls through to the failure Snackbar.
        if (videoPath != null && videoPath.length() > 0) {
            // 此部分代码代码为了生成视频封面的，若不需要生成封面，这些代码可以删除
            // Without a content URI the cover is decoded from the path, as before Android Q.
            if (SdkVersionUtils.checkedAndroid_Q() && mVideoUrl != null) {
                // 此部分代码代码为了生成视频封面的，若不需要生成封面，这些代码可以删除
                Bitmap thumbnail = null;
                try {
                    // The system scales the thumbnail from the URI. An IOException only skips
                    // saving the cover; playback still goes ahead.
                    thumbnail = this.getContentResolver().loadThumbnail(mVideoUrl, new Size(1280,720), null);
                    mFileCache.saveBitmap(thumbnail,videoPath,true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The cached cover is keyed by the video path, so the slow frame decode runs once
                // per video and later opens reuse the file.
                String bitmapPath = mFileCache.getCacheFilePath(videoPath);
                File bitmapFile = new File(bitmapPath);
                if (!bitmapFile.exists()) {
                    Bitmap thumbnail = getVideoThumbnail(videoPath, 1280, 720);
                    mFileCache.saveBitmap(thumbnail, videoPath, true);
                }
            }

            // The cover image shown in the player comes from the content URI through Glide, not
            // from the FileCache file written above.
            Glide.with(this).load(mVideoUrl).into(myJzvdStd.thumbImageView);

            if (SdkVersionUtils.checkedAndroid_Q()){
                File dirVideo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (dirVideo != null){
                    // On Q and later the played path is rebuilt as the public DCIM folder, then
                    // the app folder, then "<app name>-record", then the video name; the Intent
                    // path was used only for the cover.
                    videoPath = dirVideo.toString() + "/" + Paths.getAppFolder(this) + "/" + Paths.getAppName(this) + "-record/" + videoName;
                }
            }

            myJzvdStd.setUp(videoPath,videoName);
            //设置全屏
            myJzvdStd.setScreenFullscreen();
            //开始播放
            myJzvdStd.startVideo();

            myJzvdStd.setmOnClicklistener(new MyJzvdStd.onClickBackListener() {
                @Override
                public void onClickBack() {
                    //设置视频播放返回监听事件
                    finish();
                }
            });
        } else {
            // LENGTH_INDEFINITE keeps the message up until the user presses OK, which closes the
            // activity.
            Snackbar snackbar = Snackbar.make(mRootLayout, getString(R.string.video_play_start_fail), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            snackbar.show();
        }

    }

    /**
     * 获取视频缩略图
     *
     * @param videoPath 视频文件路径
     * @param width     图片width
     * @param height    图片height
     * @return 视频的缩略图
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        //获取视频缩略图
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        //调整大小
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saved playback progress is cleared before the player is paused.
        Jzvd.clearSavedProgress(this,null);
        Jzvd.goOnPlayOnPause();
    }

    @Override
    public void onBackPressed() {
        // Even when the player consumes the back press, the activity finishes, because playback
        // here is shown only full screen.
        if (Jzvd.backPress()) {
            finish();
            return;
        }
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees every JZ player once the activity is gone.
        Jzvd.releaseAllVideos();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
