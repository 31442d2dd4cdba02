/*
 * Lists the media in the recording directory given by Paths, keeping only regular files whose
 * names end in .mp4, .jpg, .jpeg or .png. onResume rescans the directory and re-sorts the shared
 * mFileList, and the inner adapter draws its rows from that same list: a play icon for videos, a
 * downsampled thumbnail for pictures. Tapping a row sends a video to VideoPlayerActivity with a
 * content or file URI. A picture instead opens full screen in a dialog that closes when tapped.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.Paths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The snapshots (.jpg) and recordings (.mp4) the live view saved in the recording directory,
 * newest first. A recording opens the video player, a picture opens in a plain viewer.
 */
public class PhotoListActivity extends SwipeBackBaseActivity {

    /**
     * Target width in pixels for thumbnails; decodeThumbnail doubles the sample size only while
     * the halved width still reaches it.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private Toolbar mToolbar;
    private ListView mListView;
    private TextView mTextEmpty;
    /**
     * Shared by the sort, the click handler and the adapter, so list positions are row positions.
     */
    private List<File> mFileList = new ArrayList<File>();
    private PhotoListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        mToolbar = findViewById(R.id.toolbar);
        mListView = findViewById(R.id.lv_photo_list);
        mTextEmpty = findViewById(R.id.tv_photo_list_empty);
        mToolbar.setTitle(R.string.label_menu_media);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAdapter = new PhotoListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mTextEmpty);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFileList.get(position);
                if (isVideo(file)) {
                    openVideo(file);
                } else {
                    openPicture(file);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFiles();
    }

    private void loadFiles() {
        // Cleared first so a rescan never duplicates entries; files deleted since the last visit
        // drop out.
        mFileList.clear();
        File dir = Paths.getRecordingDirectory(this, Paths.getAppName(this));
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (isVideo(file) || isPicture(file))) {
                    mFileList.add(file);
                }
            }
        }
        Collections.sort(mFileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // newest first; the names (uid_yyyyMMdd_HHmmss) break ties
                int r = Long.compare(f2.lastModified(), f1.lastModified());
                // Comparing f2 to f1 gives descending order: a file modified later sorts first,
                // and for equal times the name that is greater in string order comes first.
                return r != 0 ? r : f2.getName().compareTo(f1.getName());
            }
        });
        Log.d("LinkBell", "PhotoList dir:" + dir + ", files:" + mFileList.size());
        mAdapter.notifyDataSetChanged();
    }

    private static boolean isVideo(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".mp4");
    }

    private static boolean isPicture(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    private void openVideo(File file) {
        Uri uri;
        try {
            // The FileProvider authority is the package name plus ".provider"; getUriForFile
            // throws IllegalArgumentException when no configured path contains the file.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } catch (IllegalArgumentException e) {
            // the provider's paths do not cover the recording directory
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_PATH", file.getAbsolutePath());
        intent.putExtra("VIDEO_URL", uri.toString());
        intent.putExtra("VIDEO_NAME", file.getName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void openPicture(File file) {
        // The full image is decoded at its own size, unlike the list thumbnails.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null for unreadable or non-image files; the tap then does nothing
        // beyond the log line.
        if (bitmap == null) {
            Log.d("LinkBell", "Picture decode fail:" + file);
            return;
        }
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        dialog.show();
    }

    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Example: a width of 1920 checks 960 and 480 (both at least 256), then 240 stops the
        // loop, so sampleSize is 4 and the thumbnail is 480 wide. Widths under 512, and the -1
        // reported for an unreadable file, keep sampleSize at 1.
        while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        // Fresh options so inJustDecodeBounds is false and the second pass returns real pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private class PhotoListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        PhotoListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: an existing convertView is reused and every field is reset below,
            // so no old icon, text or scale type carries over.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_list_item, parent, false);
            }
            ImageView img = convertView.findViewById(R.id.iv_photo_list_item_img);
            TextView name = convertView.findViewById(R.id.tv_photo_list_item_name);
            TextView type = convertView.findViewById(R.id.tv_photo_list_item_type);

            File file = mFileList.get(position);
            name.setText(file.getName());
            String date = mDateFormat.format(new Date(file.lastModified()));
            if (isVideo(file)) {
                type.setText(getString(R.string.photo_list_type_video) + "  " + date);
                img.setImageResource(android.R.drawable.ic_media_play);
                img.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                type.setText(getString(R.string.photo_list_type_picture) + "  " + date);
                // decodeThumbnail runs each time a picture row is bound; a null result leaves the
                // image view empty.
                img.setImageBitmap(decodeThumbnail(file));
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return convertView;
        }
    }
}
