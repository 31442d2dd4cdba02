/*
 * Lets the user pick an image through the system content picker and reads a QR code from it with
 * ZXing. onActivityResult passes the picked URI to decodePicture, which decodes a size-limited
 * bitmap, turns its pixels into a luminance source and runs QRCodeReader. Decoded text ends the
 * activity. A null result only shows a toast and leaves the screen open for another pick.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * There is no camera host here: the user picks a picture that holds the QR code, and the decoded
 * text is returned as the extra UID with RESULT_OK.
 */
public class QRCodeScan extends SwipeBackBaseActivity {

    /**
     * Request code that ties the picker's result to this screen in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_PICTURE = 0x2001;
    /**
     * Longest side in pixels allowed before downsampling; large pictures are halved until both
     * sides fit.
     */
    private static final int MAX_PICTURE_SIZE = 1024;

    private Toolbar mToolbar;
    private Button mBtnPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        mToolbar = findViewById(R.id.toolbar);
        mBtnPick = findViewById(R.id.btn_qrcode_scan_pick);
        mToolbar.setTitle(R.string.qrcode_scan_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mBtnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no app on the device handles ACTION_GET_CONTENT for images.
                    ActivtyUtil.openToast(QRCodeScan.this, getString(R.string.qrcode_scan_no_picker));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode == REQUEST_CODE_PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String text = decodePicture(data.getData());
            Log.d("LinkBell", "QR code decoded:" + text);
            if (text == null) {
                ActivtyUtil.openToast(this, getString(R.string.qrcode_scan_not_found));
                return;
            }
            Intent result = new Intent();
            result.putExtra("UID", text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Decodes the QR code in the picture, or returns null when the picture cannot be read or holds
     * no QR code. Large pictures are read at a reduced size.
     */
    private String decodePicture(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            // Reads only the dimensions; this consumes the stream, so a second stream is opened
            // for the real decode.
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            // Example: 4000 x 3000 tries sample size 2 (2000 wide), then 4 (1000 x 750), and stops
            // at 4.
            while (options.outWidth / sampleSize > MAX_PICTURE_SIZE || options.outHeight / sampleSize > MAX_PICTURE_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel in row order, the layout RGBLuminanceSource reads.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The pixels are already copied into the array, so the bitmap's memory is released
            // before decoding.
            bitmap.recycle();

            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // TRY_HARDER makes ZXing spend more effort looking for a code in the image.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // decode throws NotFoundException, ChecksumException or FormatException when no
            // readable code is found; the catch below turns these into null.
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (Exception e) {
            Log.d("LinkBell", "QR code decode fail:" + e);
            return null;
        }
    }
}
