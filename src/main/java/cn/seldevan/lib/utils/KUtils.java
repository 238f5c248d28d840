package cn.seldevan.lib.utils;

import android.graphics.Bitmap;

import java.util.List;

public class KUtils {
    public static Bitmap scaleBitmap(Bitmap bmp, int dstWidth, int dstHeight, boolean keepWholeImage) {
        Bitmap bitmap = bmp;
        int x = 0;
        int y = 0;
        float oriWidth = bitmap.getWidth() * 1.0f;
        float oriHeight = bitmap.getHeight() * 1.0f;
        if (keepWholeImage) {
            // Fit the whole image inside the target: the side that does not fill it shrinks.
            if (oriWidth / oriHeight > (float) dstWidth / dstHeight) {
                float scale = dstWidth / oriWidth;
                dstHeight = (int)(oriHeight * scale);
            } else {
                float scale = dstHeight / oriHeight;
                dstWidth = (int)(oriWidth * scale);
            }
        } else {
            // Crop the centre to the target aspect ratio before scaling
            if (oriWidth / oriHeight > (float) dstWidth / dstHeight) {
                // Source is wider than the target, so the full height is kept and the width is
                // cropped around the centre. For example, 800x400 into 200x200 gives scale 0.5, a
                // crop width of 400 and x=200.
                float scale = dstHeight / oriHeight;
                x = (int)(oriWidth - (dstWidth / scale)) / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, (int)(dstWidth / scale), (int)oriHeight);
            } else {
                float scale = dstWidth / oriWidth;
                y = ((int)(oriHeight - (dstHeight / scale))) / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, (int)oriWidth, (int)(dstHeight / scale));
            }
        }
        // Without bilinear filtering. Cropping gives exactly dstWidth by dstHeight; keeping the whole
        // image gives at most that.
        bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);

        return bitmap;
    }

    /**
     * Copies the elements in order; an empty list gives an empty array.
     */
    public static String[] convertListToArray(List<String> list) {
        String[] array = new String[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            array[i] = list.get(i);
        }

        return array;
    }
}
