/*
 * Shows a device UID as text and as a QR code image, and lets the user save that image to the
 * album or share it as a JPEG through the system chooser. onCreate reads the "UID" extra, builds a
 * 512-pixel bitmap from it, passes that bitmap into createQRCodeWithLogo for a 1280-pixel code,
 * and keeps the result in mQRCodeBmp, which both button handlers read. Sharing writes the bitmap
 * to the image cache directory as the UID plus ".jpg" and hands it out through a FileProvider.
 * onResume deletes that same cache file each time the screen comes back to the foreground.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceShareActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;

    //分享二维码的UID
    private String mUid;
    //UID文本
    private TextView mTextUid;
    //UID二维码图片
    private ImageView mImgUIDQRCode;
    //保存到相册
    private Button mBtnSaveToAlbum;
    //分享给好友
    private Button mBtnShareToFriends;
    //生成的UID二维码BMP
    private Bitmap mQRCodeBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        mToolbar = findViewById(R.id.toolbar);
        mTextUid = findViewById(R.id.tv_device_share_uid);
        mImgUIDQRCode = findViewById(R.id.iv_device_share_qr_code);
        mBtnSaveToAlbum = findViewById(R.id.btn_device_share_save_to_album);
        mBtnShareToFriends = findViewById(R.id.btn_device_share_share);
        mToolbar.setTitle(R.string.dev_share_page_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //显示返回按钮
        }
        // If the extra is absent, mUid is null, and every file name built from it below becomes
        // "null.jpg" through string concatenation.
        mUid = getIntent().getStringExtra("UID");
        mToolbar.setTitle(R.string.dev_share_page_title);
        mTextUid.setText(mUid);
        mBtnSaveToAlbum.setOnClickListener(mOnClickListener);
        mBtnShareToFriends.setOnClickListener(mOnClickListener);
        // The 512-pixel bitmap is only an input to the final code. It is recycled after
        // createQRCodeWithLogo returns, because that call still reads it. If either step returns
        // null, mQRCodeBmp stays null and both buttons only show the failure toast.
        Bitmap bitmap = QRCodeCreater.createBmpFromUid(mUid, 512);
        if (bitmap != null) {
            mQRCodeBmp = QRCodeCreater.createQRCodeWithLogo(mUid, 1280, bitmap);
            if (mQRCodeBmp != null) {
                mImgUIDQRCode.setImageBitmap(mQRCodeBmp);
            }
            bitmap.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow closes the screen, but the call still falls through to super so default
        // handling is kept.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, so a JPEG left in the cache from an earlier share of
        // the same UID is removed as well.
        String cacheDir = Paths.getCacheDirectory(this, Paths.CACHE_TYPE_IMAGE);
        // 获取图片缓存
        File cacheDirFile = new File(cacheDir);
        // 保证缓存目录存在
        if (!cacheDirFile.exists() && !cacheDirFile.mkdir()) {
            ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
            return;
        }
        String fileName = mUid + ".jpg";
        // 缓存中的二维码文件
        File file = new File(cacheDirFile, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * One listener serves both buttons, telling them apart by comparing the clicked view with the
     * button fields by identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnSaveToAlbum) {
                if (mQRCodeBmp == null) {
                    ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                } else {
                    // The album copy uses the same UID-based name as the cached share file.
                    String fileName = mUid + ".jpg";
                    if (ImageFileCache.addPictureToAlbum(DeviceShareActivity.this, mQRCodeBmp, fileName)) {
                        ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_success));
                    } else {
                        ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                    }
                }
            } else if (view == mBtnShareToFriends) {
                if (mQRCodeBmp == null) {
                    ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                } else {
                    // 保存到图片缓存
                    String cacheDirStr = Paths.getCacheDirectory(DeviceShareActivity.this, Paths.CACHE_TYPE_IMAGE);
                    File cacheDir = new File(cacheDirStr);
                    // 保证图片缓存目录存在
                    if (!cacheDir.exists() && !cacheDir.mkdir()) {
                        ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                        return;
                    }
                    String fileName = mUid + ".jpg";
                    // 缓存中的二维码文件
                    File qrCodeFile = new File(cacheDir, fileName);
                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(qrCodeFile);
                        // The JPEG is written at quality 100. The stream is flushed and closed
                        // before the result is checked, so the file is complete before any other
                        // app reads it. An IOException from opening, flushing or closing the
                        // stream goes to the catch below.
                        boolean success = mQRCodeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        if (success) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpg");
                            // The read grant lets the app the user picks open the content URI
                            // without needing its own file permission.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri photoURI = null;
                            try {
                                // The authority must match a FileProvider whose paths cover the
                                // cache directory. Otherwise getUriForFile throws
                                // IllegalArgumentException, photoURI stays null, and the failure
                                // toast is shown.
                                photoURI = FileProvider.getUriForFile(DeviceShareActivity.this,
                                        getPackageName() + ".provider", qrCodeFile);
                            } catch (IllegalArgumentException e) {
                                Log.e("File Selector", "The selected file can't be shared: ");
                            }
                            if (photoURI != null) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                // The chooser title reuses the page title string.
                                startActivity(Intent.createChooser(shareIntent, DeviceShareActivity.this.getString(R.string.dev_share_page_title)));
                            } else {
                                ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                            }
                        } else {
                            ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ActivtyUtil.openToast(DeviceShareActivity.this, getString(R.string.dev_share_page_save_qr_false));
                    }
                }
            }
        }
    };
}
