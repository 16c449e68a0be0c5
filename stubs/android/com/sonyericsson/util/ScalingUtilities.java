// Stand-in for com.sonyericsson.util.ScalingUtilities, which can't be had here: decodes a
// picture subsampled close to the wanted size and scales it. FIT keeps the whole picture inside
// the wanted size, keeping its aspect; CROP fills the wanted size and cuts off the edges.
package com.sonyericsson.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeUri(ContentResolver resolver, Uri uri, int dstWidth, int dstHeight, ScalingLogic scalingLogic)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
        float srcAspect = (float) src.getWidth() / src.getHeight();
        float dstAspect = (float) dstWidth / dstHeight;

        if (scalingLogic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                int width = Math.round(src.getHeight() * dstAspect);
                int left = (src.getWidth() - width) / 2;
                srcRect.set(left, 0, left + width, src.getHeight());
            } else {
                int height = Math.round(src.getWidth() / dstAspect);
                int top = (src.getHeight() - height) / 2;
                srcRect.set(0, top, src.getWidth(), top + height);
            }
        } else if (srcAspect > dstAspect) {
            dstRect.set(0, 0, dstWidth, Math.round(dstWidth / srcAspect));
        } else {
            dstRect.set(0, 0, Math.round(dstHeight * srcAspect), dstHeight);
        }

        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    /**
     * @description The largest subsampling that keeps the decoded picture at least as big as
     * what the scaling logic will draw from it.
     */
    private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float widthRatio = (float) srcWidth / dstWidth;
        float heightRatio = (float) srcHeight / dstHeight;
        float ratio = scalingLogic == ScalingLogic.FIT ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
        return Math.max(1, (int) ratio);
    }
}
