package com.quabevel.safedispatch;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts the map layout without any behaviour of its own.
 */
public class MapDemo extends FragmentActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapdemo);
    }
}
