/*
 * Stand-in for the Baidu Map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker icon from one
 * of the app's drawables, decoded on first use with the context kept by SDKInitializer (a blank
 * 32-pixel square when there is none or the drawable is not a bitmap).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptor {

    private final int resId;
    private Bitmap bitmap;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public Bitmap getBitmap() {
        if (bitmap == null) {
            Context context = SDKInitializer.getContext();
            bitmap = context == null ? null : BitmapFactory.decodeResource(context.getResources(), resId);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }

    public int getResId() {
        return resId;
    }
}
