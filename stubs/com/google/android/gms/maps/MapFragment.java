// Stand-in for Google Maps' MapFragment: the real map is a renderer served with the Play services
// app. Its view is a plain view, and getMap() gives a GoogleMap that keeps what it is given.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap();
        return new View(getActivity());
    }

    /** The map, or null before the view is created. */
    public final GoogleMap getMap() {
        return mMap;
    }
}
