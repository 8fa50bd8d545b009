/*
 * Watches touches over a map and turns a finger lift inside an open marker info window into a
 * click callback carrying the id of the region hit. The map and host activity come in through
 * init, and the current marker and its window view through setMarkerInfoWindow; until all are set,
 * touches pass straight through. Each region is found by comparing the touch with the marker's
 * screen position and the window's size. The touch is always passed on to the children afterwards.
 */
package com.teldaria.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldaria.R;
import com.teldaria.util.DensityUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;

/**
 * MapWrapperLayout用于获取地图信息窗体点击事件
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap googleMap;
    private Activity activity;
    /**
     * Set to the status bar height plus 48 dp once the window gains focus, but only after an
     * activity has been given.
     */
    int topOffset;

    private PopupViewClickListener popupListener;
    //车辆打开的信息窗口标记实例
    private Marker marker;
    // 车辆信息窗口
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame, which equals the status bar height when the window
        // is laid out below it.
        return rect.top;
    }

    private void onViewClick(int viewId) {
        if (popupListener != null) {
            popupListener.viewOnClick(viewId);
        }
    }

    /**
     * @param googleMap 地图实例
     * @param activity  加载此控件的activity实例
     */
    public void init(GoogleMap googleMap, Activity activity) {
        this.googleMap = googleMap;
        this.activity = activity;
    }

    /**
     * 设置当前车辆信息窗口
     *
     * @param marker     当前操作的标记
     * @param infoWindow 信息窗口实例
     */
    public void setMarkerInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @SuppressLint("Recycle")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no open info window there is nothing to hit test, so the event goes to the children
        // as usual.
        if (marker == null || !marker.isInfoWindowShown() || googleMap == null || infoWindow == null) {
            return super.dispatchTouchEvent(ev);
        }
        Projection projection = googleMap.getProjection();
        // 标记在屏幕中的位置
        Point screenLoc = projection.toScreenLocation(marker.getPosition());

        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // 偏移位置
            MotionEvent event = MotionEvent.obtain(ev);
            // Shifts the copy so x and y are measured from the window's top-left, taking the
            // window as centred on the marker with its bottom 60 pixels above it. With the marker
            // at (500, 800) and a 300x240 window, a touch at (400, 550) becomes (50, 50).
            event.offsetLocation(-screenLoc.x + infoWindow.getWidth() / 2, -screenLoc.y + infoWindow.getHeight() + 60);


            {
                float x = event.getX();
                float y = event.getY();

                View carInfoWindow = infoWindow.findViewById(R.id.car_info);
                View bottomLeftWindow = infoWindow.findViewById(R.id.tracking);
                View bottomMiddleWindow = infoWindow.findViewById(R.id.history);
                View bottomRightWindow = infoWindow.findViewById(R.id.setting);
                View topWindow = infoWindow.findViewById(R.id.tv_device_addr);


                // Tests the bottom third of the window in raw screen coordinates: with the marker
                // at y 800 and a 240-tall window, y must fall between 660 and 740. The x range is
                // then split into three equal columns for tracking, history and setting.
                if (ev.getY() < (screenLoc.y - 60) && ev.getY() > (screenLoc.y - 60 - infoWindow.getHeight() / 3)) { // 底部Y坐标上
                    if (ev.getX() > (screenLoc.x - infoWindow.getWidth() / 2)
                            && ev.getX() < (screenLoc.x - infoWindow.getWidth() / 2 + infoWindow.getWidth() / 3)) {
                        onViewClick(R.id.tracking);
                    } else if (ev.getX() > (screenLoc.x - infoWindow.getWidth() / 2 + infoWindow
                            .getWidth() / 3)
                            && ev.getX() < (screenLoc.x - infoWindow.getWidth() / 2 + infoWindow
                            .getWidth() * 2 / 3)) {
                        onViewClick(R.id.history);
                    } else if (ev.getX() > (screenLoc.x - infoWindow.getWidth() / 2 + infoWindow
                            .getWidth() * 2 / 3)
                            && ev.getX() < (screenLoc.x + infoWindow.getWidth() - infoWindow
                            .getWidth() / 2)) {
                        onViewClick(R.id.setting);
                    }
                } else if ((0 <= y && y < infoWindow.getHeight() - bottomLeftWindow.getHeight()
                        && 0 <= x && x <= infoWindow.getWidth() / 2)) {//顶部悬窗位置范围
                    onViewClick(topWindow.getId());
                } else if (0 <= y && y <= infoWindow.getHeight() / 2//车辆信息窗口位置范围
                        && 0 <= x && x >= infoWindow.getWidth() / 3 && x <= infoWindow.getWidth()) {
                    onViewClick(carInfoWindow.getId());
                }
            }
        }
        // Always passed on, so the map and the children still receive the event after any click
        // callback.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (activity != null) {
            // getStatusBarHeight needs the activity supplied by init, so this step is skipped
            // until init has run.
            topOffset = getStatusBarHeight(activity) + DensityUtils.dpToPx(activity, 48f);
        }
    }


    public interface PopupViewClickListener {
        void viewOnClick(int viewId);
    }

    public void setPopupViewOnClick(PopupViewClickListener listener) {
        popupListener = listener;
    }

}
