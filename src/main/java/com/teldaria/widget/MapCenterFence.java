/*
 * Draws a marker icon at the view's centre, with a distance label and a translucent circle of
 * adjustable radius around it. The view is sized to fill whatever space its parent offers. The
 * marker resource, circle radius and fill colour are read from XML attributes, with defaults when
 * absent. The setters for radius and area redraw at once, and getcircleCenter reports the centre
 * point used for drawing.
 */
package com.teldaria.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.teldaria.R;

public class MapCenterFence extends View {
    private int markerResId;
    private int width;
    private int height;
    private float shadowRadius;
    private int fillColor;
    private int parcelArea = 200;

    private Paint paint;



    public MapCenterFence(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapCenterFence(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.mapcenterfence, defStyleAttr, 0);
        markerResId = typedArray.getResourceId(R.styleable.mapcenterfence_fenceMarker, R.drawable.pin);
        // Read as an integer and stored as a float; the default of 0 draws no visible circle.
        shadowRadius = typedArray.getInteger(R.styleable.mapcenterfence_fenceRadius, 0);
        fillColor = typedArray.getColor(R.styleable.mapcenterfence_fenceShadowColor, this.getResources().getColor(R.color.color_808a87));//默认填充颜色

        paint = new Paint();
        paint.setAntiAlias(true);

        typedArray.recycle();
    }

    public int getParcelArea() {
        return parcelArea;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public Point getcircleCenter() {
        return new Point(width / 2, height / 2);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Alpha 100 out of 255 applies to the icon, the text and the circle alike, since one paint
        // serves all three; the icon and the text are drawn in black, the circle in fillColor.
        paint.setColor(Color.BLACK);
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);

        //在中心绘制图标
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), markerResId);
        canvas.drawBitmap(bitmap, width / 2 - bitmap.getWidth()/2, height / 2 - bitmap.getHeight() /2, paint);

        //绘制范围大小的文字
        paint.setTextSize(30f);
        // The label starts a full icon width left of centre and a full icon height above it,
        // placing it above and to the left of the icon.
        canvas.drawText(parcelArea + getResources().getString(R.string.text_length_unit_m), width / 2 - bitmap.getWidth(), height / 2 -bitmap.getHeight(), paint);


        //绘制阴影部分的范围
        paint.setColor(fillColor);
        paint.setAlpha(100);
        canvas.drawCircle(width / 2, height / 2, shadowRadius, paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getDefaultSize uses the spec's size for both AT_MOST and EXACTLY, so the view fills its
        // parent; the cached width and height feed onDraw and getcircleCenter.
        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setparcelArea(int parcelArea) {
        this.parcelArea = parcelArea;
        invalidate();
    }
}
