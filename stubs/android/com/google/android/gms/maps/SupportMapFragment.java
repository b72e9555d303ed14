// Stand-in for Google Maps' SupportMapFragment: an androidx Fragment whose view is a plain, empty
// FrameLayout (nothing is rendered) and which owns one stand-in GoogleMap. Only the members this
// app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attachView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.attachView(null);
        super.onDestroyView();
    }

    /**
     * Hands this fragment's one map to the callback on the main thread, posted (never inside this
     * call), as the real one does: callers go on initialising after getMapAsync.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here; Google Maps requires the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
