/*
 * The drawer button's icon: three bars while the drawer is closed, turning into a back arrow as it
 * opens. setProgress takes the drawer's slide offset (0 bars, 1 arrow) and the icon makes half a
 * turn on the way: clockwise from the closed state, and on from the open state (setClosed(false))
 * so that it keeps turning the same way while the drawer closes.
 */
package com.teldaria.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MenuIconDrawable extends Drawable {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;
    private float progress;
    private boolean closed = true;

    public MenuIconDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        invalidateSelf();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float half = Math.min(bounds.width(), bounds.height()) * 0.35f;
        float gap = half * 0.6f;
        float head = half * 0.7f;
        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // The arrow is drawn pointing right, so after the half turn it points back.
        canvas.rotate((closed ? 180 : -180) * progress);
        canvas.drawLine(-half, 0, half, 0, paint);
        // The outer bars swing in to become the arrow's head.
        for (int side = -1; side <= 1; side += 2) {
            canvas.drawLine(lerp(-half, half - head), side * lerp(gap, head), half, side * lerp(gap, 0), paint);
        }
        canvas.restore();
    }

    private float lerp(float from, float to) {
        return from + (to - from) * progress;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
