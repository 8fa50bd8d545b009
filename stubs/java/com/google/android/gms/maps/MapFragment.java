/*
 * Stand-in for Google Maps' MapFragment (com.google.android.gms.maps): a platform fragment whose
 * view is a plain background instead of map tiles, holding one GoogleMap. getMapAsync hands that
 * map over on the main looper afterwards, as the real one does.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new FrameLayout(inflater.getContext()) {
            /** A map takes all the space it is offered, also inside a wrap_content parent. */
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY));
            }
        };
        map.view.setBackgroundColor(0xFFE5E3DF);
        return map.view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        map.handler.post(() -> callback.onMapReady(map));
    }
}
