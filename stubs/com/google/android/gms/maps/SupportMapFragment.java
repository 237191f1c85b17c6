/*
 * Stand-in for Google Play services' map fragment: the map renderer and its service can't run
 * here, so the fragment shows a plain view and hands out a GoogleMap that keeps its markers
 * and camera target.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFDCEDC8);
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
