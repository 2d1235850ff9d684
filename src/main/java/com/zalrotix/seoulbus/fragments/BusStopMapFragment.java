package com.zalrotix.seoulbus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.daum.mf.map.api.MapView;

/**
 * Holds the map of the older stop map screen and hands its events to the activity, which listens
 * for map and marker events.
 */
public class BusStopMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView mapView = new MapView(getActivity());
        if (getActivity() instanceof MapView.MapViewEventListener) {
            mapView.setMapViewEventListener((MapView.MapViewEventListener) getActivity());
        }
        if (getActivity() instanceof MapView.POIItemEventListener) {
            mapView.setPOIItemEventListener((MapView.POIItemEventListener) getActivity());
        }
        return mapView;
    }
}
