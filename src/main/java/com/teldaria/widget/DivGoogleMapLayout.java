/*
 * A RelativeLayout that wraps a Google map and hit-tests taps on a marker's info window, which the
 * map draws as an image with no clickable parts of its own. When the marker, map and info view are
 * all set and the window is showing, each touch is copied and shifted into the info view's
 * coordinates. On release, the tap is matched to one of the view's regions and reported by view id
 * through OnPopupViewClickListener. The original event still goes to the children, so the map
 * keeps its own gestures.
 */
package com.teldaria.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldaria.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/** 
 * 问题所在：当google map弹出窗口时，同时有google map 同时在该view可以点击的时候，会导致google map的弹出窗口
 * 手势无效。dispatchTouchEvent 是获得触摸事件的顺序是： 首先从自己（Activity）开始，
 * 接着是ViewGroup上，然后是具体的View。其实他是返回boolean值，如果我们要控制子view就在本类中
 * 去重写dispatchTouchEvent
 */
public class DivGoogleMapLayout extends RelativeLayout {

	/**
	 * All three must be non-null for taps to be tested; infoView is measured and searched for its
	 * sub-views to find the tap regions.
	 */
	private Marker infoMarker;
	private GoogleMap map;
	private View infoView;

	public DivGoogleMapLayout(Context context) {
		super(context);
	}

	public DivGoogleMapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DivGoogleMapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnPopupViewClickListener listener;

	/**
	 * 消息传递
	 * 
	 * @param viewId
	 */
	private void broadCast(int viewId) {
		if (listener != null) {
			listener.onViewClick(viewId);
		}
	}

	/**
	 * Called to process touch screen events. You can override this to intercept
	 * all touch screen events before they are dispatched to the window.
	 * 当返回值为true时，则自己处理，点击内部的view则自己的这个方法会在其他的onTouchevent/onTouch之前就执行了
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (infoMarker != null && infoMarker.isInfoWindowShown() && map != null&&infoView!=null) {
			
			// The offset assumes the window is centred horizontally on the marker, with its bottom
			// edge 60 px above the marker point. A tap at the marker's x maps to x = width/2, and
			// a tap 60 px above the marker maps to y = infoView height.
			Point markerPoint = map.getProjection().toScreenLocation(
					infoMarker.getPosition());// 标记在屏幕上的坐标
			// 获取事件
			MotionEvent motionEvent = MotionEvent.obtain(ev);
			motionEvent.offsetLocation(
					-markerPoint.x + infoView.getWidth() / 2, -markerPoint.y
							//对应的getX()，getY()获取的是相对于自身左上角的x和y坐标，而getRawX()，getRawY()，获取的值是相对于屏幕左上角的x和y坐标
							+ infoView.getHeight() + 60);// 偏移处理
			// 弹出窗口的的响应事件
			if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
				// Regions in info-view coordinates: a bottom strip as tall as the tracking view,
				// split by x into tracking, history and setting by their summed widths; the area
				// above that strip in the left half, for the address; and a test against the car
				// info view's size, within the window's width, for car info. Only the first matching
				// region is reported.
				float x = motionEvent.getX();
				float y = motionEvent.getY();
				View trackingView = infoView.findViewById(R.id.tracking);// 查看实时跟踪
				View historyView = infoView.findViewById(R.id.history);// 历史轨迹
				View settingView = infoView.findViewById(R.id.setting);
				View addrView=infoView.findViewById(R.id.tv_device_addr);//设备地址
				View carInfoView=infoView.findViewById(R.id.car_info);//车辆查询
				if (0 <= y && y > infoView.getHeight() - trackingView.getHeight()
						&& y < infoView.getHeight()) {
					// 实时追踪
					 if (0 <= x && x <= trackingView.getWidth()) {
						broadCast(trackingView.getId());
					} 
					 //历史追踪
					 else if (x > trackingView.getWidth()
							&& x < trackingView.getWidth() + historyView.getWidth()) {
						broadCast(historyView.getId());
					} 
					 else if (x > trackingView.getWidth() + historyView.getWidth()
							&& x < trackingView.getWidth() + historyView.getWidth() + settingView.getWidth()) {
						broadCast(settingView.getId());
					}
				}else if(0 <= y && y < infoView.getHeight() - trackingView.getHeight()
						&& 0 <= x && x <=infoView.getWidth()/2){
					//设备地址
					broadCast(addrView.getId());
				}else if(0 <= y && y<=carInfoView.getHeight()+30 &&
						0 <= x && x>= carInfoView.getWidth()+30 && x <= infoView.getWidth()){
					broadCast(carInfoView.getId());
				}
			}
		}
		// The original, unshifted event is always passed on, so the hit-testing above never
		// consumes a touch.
		return super.dispatchTouchEvent(ev);
	}

	public void setPopupViewOnClick(OnPopupViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 弹出窗口按钮点击的侦听
	 * 
	 */
	public interface OnPopupViewClickListener {
		public void onViewClick(int id);
	}
}
