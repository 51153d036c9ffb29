/*
 * Encodes text with ZXing into a black-and-white bitmap of the requested size, using UTF-8 and a
 * thin quiet zone, and can draw a logo centred on it.
 */
package com.chinaums.mposplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QrCodeUtil {

    /**
     * 按 content 画一张 width x height 的二维码；logo 不为 null 时画在中间，占五分之一宽。
     * 内容无法编码时返回 null。
     */
    public static Bitmap createQrBitmap(String content, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // MARGIN 1 keeps the white border to one module, so the code fills more of the bitmap.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // IllegalArgumentException is caught as well, so bad input such as empty content also
            // ends in null.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            DebugLog.error("二维码生成失败：" + e.getMessage());
            return null;
        }
        // Row-major pixel buffer: pixel (x, y) sits at y * width + x, so with width 200 the point
        // (3, 2) lands at index 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap created from a pixel array is immutable, so a mutable copy is needed before
            // drawing on it.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // A 300x300 code gives side 60 and left and top 120, so the logo is scaled into the
            // square from (120,120) to (180,180).
            int side = width / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        }
        return bitmap;
    }
}
