/*
 * Turns a bitmap drawable into a round marker image: a white disc sized by the markerRadius
 * dimension with the source bitmap scaled and centred on it. Results are cached per source
 * drawable, so each drawable is converted only once for the life of the process.
 */
package com.veldevel.UI.Maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.veldevel.Common.App;
import com.veldevel.R;

import java.util.HashMap;
import java.util.Map;

public class MarkerUtils {

    private static Map<Drawable, Drawable> cachedMarkerDrawables = new HashMap<>();

    public static Drawable getMarkerDrawable(Drawable d) {
        Drawable res = cachedMarkerDrawables.get(d);
        if (res == null) {
            final int RADIUS = (int) App.getContext().getResources().getDimension(R.dimen.markerRadius);

            Bitmap bitmap = Bitmap.createBitmap(RADIUS * 2, RADIUS * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(RADIUS, RADIUS, RADIUS, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(RADIUS, RADIUS, (int) (RADIUS * 0.95), paint);

            // The drawable must be a BitmapDrawable; any other kind fails this cast.
            Bitmap origBitmap = ((BitmapDrawable) d).getBitmap();

            float widthFactor = RADIUS * 1.5f / origBitmap.getWidth();
            float heightFactor = RADIUS * 1.5f / origBitmap.getHeight();
            // Fits the picture in a square of 1.5 radii, keeping its aspect ratio: with radius 40
            // and a 200×100 bitmap the factors are 0.3 and 0.6, so 0.3 is used and the image
            // becomes 60×30.
            float factor = Math.min(widthFactor, heightFactor);

            float offsetX = (RADIUS * 2f - (origBitmap.getWidth() * factor)) / 2; // (target size in float - original picture size in float) / 2 , whole calculated in float
            float offsetY = (RADIUS * 2f - (origBitmap.getHeight() * factor)) / 2; // same as above for Y

            // create workflow matrix filling it with the translation and scale we need
            Matrix matrix = new Matrix();
            matrix.postTranslate(offsetX, offsetY);
            // preScale puts the scale before the translation, so the offsets stay in output
            // pixels: the 60×30 image lands at (10, 25) in the 80×80 bitmap.
            matrix.preScale(factor, factor);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            canvas.drawBitmap(origBitmap, matrix, paint);

            res = new BitmapDrawable(App.getContext().getResources(), bitmap);

            cachedMarkerDrawables.put(d, res);
        }

        return res;
    }
}
