package com.rallaria.linkbell.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes of a device UID (ZXing), for sharing a device.
 */
public class QRCodeCreater
{
    /** The UID written on a white square picture, used as the logo in the middle of the code. */
    public static Bitmap createBmpFromUid(String uid, int size)
    {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4f);
        // Shrink the text until the UID fits the width with a margin.
        float textWidth = paint.measureText(uid);
        if (textWidth > size * 0.9f)
        {
            paint.setTextSize(paint.getTextSize() * size * 0.9f / textWidth);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(uid, size / 2f, baseline, paint);
        return bitmap;
    }

    /**
     * The QR code of uid, size x size pixels, with logo drawn in its middle at a fifth of the size
     * (high error correction keeps the code readable). Null when the code cannot be made.
     */
    public static Bitmap createQRCodeWithLogo(String uid, int size, Bitmap logo)
    {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix;
        try
        {
            matrix = new QRCodeWriter().encode(uid, BarcodeFormat.QR_CODE, size, size, hints);
        }
        catch (WriterException e)
        {
            Log.e("LinkBell", "Create QR code fail:" + e.getMessage());
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        if (logo != null)
        {
            int logoSize = Math.min(width, height) / 5;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        }
        return bitmap;
    }
}
