package com.bramevel.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bramevel.ui.R;

/**
 * The parallax part of the details sheet: the place's photo pager with its tabs, progress bar and
 * back button, which MapsActivity fills from the Places photos.
 */
public class PlacesImagesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ls_places_images, container, false);
    }
}
