/*
 * Draws a 3x3 grid of dots and lets the user trace an unlock pattern across them with a finger.
 * Each down or move event records the finger position, adds the dot under it to an ordered index
 * list and requests a redraw. onDraw recomputes dot centres from the measured size, then draws the
 * dots, rings around chosen dots and lines joining them up to the finger. On finger up, a pattern
 * of at least three dots goes to the listener as a digit string, and the list is cleared.
 */
package com.teldaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LocusPassView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float width;
    private float height;
    private float radius;
    private float selectedRadius;//每个点被选中时的半径
    /**
     * Filled in by drawPoints on every draw, so hit testing in selectPointAt relies on at least
     * one draw having already happened.
     */
    private PointF[][] points = new PointF[3][3]; //9个交点坐标
    /**
     * Kept in the order the finger reached the dots; each index is row * 3 + column, from 0 to 8,
     * and appears at most once.
     */
    private List<Integer> passedIndexes = new ArrayList<>();//被选中的点的下标

    private float touchX = 0f;
    private float touchY = 0f;

    private OnCompleteListener completeListener = null;

    public LocusPassView(Context context) {
        super(context);
    }

    public LocusPassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocusPassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Concatenates the indexes with no separator; each index 0–8 adds one digit, so [0, 4, 8]
     * gives "048".
     */
    public String joinIndexes(List<Integer> indexes) {
        String indexesString = "";
        for (int i = 0; i < indexes.size(); i++) {
            indexesString += indexes.get(i).toString();
        }
        return indexesString;
    }

    /**
     * 手指碰到点时判定为被选中
     *
     * @param x 手指点坐标x
     * @param y 手指点坐标y
     */
    public void selectPointAt(float x, float y) {
        for (int row = 0; row < 3; row += 1) {
            for (int column = 0; column < 3; column += 1) {
                // A hit is any point closer than 2 * radius to a centre, compared as squared
                // distances to avoid a square root; with width 240, radius is 10, so the hit zone
                // reaches 20 pixels from each dot.
                if ((points[row][column].x - x) * (points[row][column].x - x) + (points[row][column].y - y) * (points[row][column].y - y) < 4 * radius * radius) {
                    int selectedIndex = row * 3 + column;
                    // Touching an already chosen dot again is ignored, so each dot counts once in
                    // the pattern.
                    if (!passedIndexes.contains(selectedIndex)) {
                        passedIndexes.add(selectedIndex);
                    }

                    // Returns on the first match, so a single event adds at most one dot.
                    return;
                }
            }
        }
    }

    //绘制界面解锁图案
    public void drawPoints(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row += 1) {
            for (int column = 0; column < 3; column += 1) {
                // Each centre sits in the middle of its third of the view: with a 240x240 view,
                // row 2, column 1 lands at (120, 200). Values are truncated to whole pixels.
                points[row][column] = new PointF((int) (width / 6 + width / 3 * column), (int) (height / 6 + height / 3 * row));
                canvas.drawCircle(points[row][column].x, points[row][column].y, radius, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        // The stroke style set here stays on the shared paint, so drawPassPath also draws in
        // stroke mode and in the same light gray.
        paint.setStrokeWidth(radius / 6);//画圈宽度
        for (int i = 0; i < passedIndexes.size(); i++) {
            int row = passedIndexes.get(i) / 3;
            int column = passedIndexes.get(i) % 3;

            canvas.drawCircle(points[row][column].x, points[row][column].y, selectedRadius, paint);
        }
    }

    //绘制解锁图案路径
    public void drawPassPath(Canvas canvas, float touchX, float touchY) {
        // Line width is half the dot radius; colour and style are left over from drawPoints, so
        // this must run after it.
        paint.setStrokeWidth(radius / 2);
        PointF last = null;
        for (int i = 0; i < passedIndexes.size(); i++) {
            int row = passedIndexes.get(i) / 3;
            int column = passedIndexes.get(i) % 3;
            PointF current = points[row][column];
            if (last != null) {
                canvas.drawLine(last.x, last.y, current.x, current.y, paint);
            }
            last = current;
        }
        if (last != null) {
            // The trailing segment follows the finger from the last chosen dot; after finger up
            // the list is empty, so nothing is drawn even though touchX and touchY keep their last
            // values.
            canvas.drawLine(last.x, last.y, touchX, touchY, paint);
        }
    }

    /**
     * 绘制图案 (包括3个步骤， 1.绘制锁点，2.绘制锁点之间的连线， 3.绘制锁点被选中时的外面的圈)
     *
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //获取控件的宽高
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();

        // Sizes scale with width only: with width 240, radius is 10 and selectedRadius is 240 / 6
        // * 3 / 5 = 24, so rings surround the dots.
        radius = width / 24;
        selectedRadius = width / 6 * 3 / 5;

        drawPoints(canvas);
        drawPassPath(canvas, touchX, touchY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 触摸事件判断按下，移动，抬起的过程
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

            touchX = event.getX();
            touchY = event.getY();

            selectPointAt(touchX, touchY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // 若只选中了2个点或者更少选中了不足以形成一个解锁图案，现实解锁代码时，记住，至少必须选中3个锁点
            if (passedIndexes.size() >= 3 && completeListener != null) {
                completeListener.onComplete(joinIndexes(passedIndexes));
            }
            passedIndexes.clear();
        }
        // Redraws after every event, including those that select nothing new, so the trailing line
        // keeps following the finger.
        this.postInvalidate();
        // Returning true claims the whole gesture, so move and up events keep arriving after the
        // down.
        return true;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.completeListener = onCompleteListener;
    }

    public interface OnCompleteListener {
        public void onComplete(String indexes);
    }
}
