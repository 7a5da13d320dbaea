package com.bramevel.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.ui.adapter.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotspot list of the map screen, shown in its sliding layer: a header with what the list is
 * near and how many hotspots were found, the list itself (RecyclerViewAdapter), and a message when
 * offline. Calls made before the view exists are kept and applied when it is created.
 */
public class UpperFragment extends Fragment {

    private Context mContext;
    private RecyclerViewAdapter.ILocationInfoHandler mLocationInfoHandler;
    private RecyclerViewAdapter mAdapter;
    private TextView mContextText;
    private TextView mSizeText;
    private TextView mOfflineText;
    private String mNearbyContext;
    private int mSize;
    private String mOfflineMsg;
    private List<LSHotspot> mHotspots = new ArrayList<>();
    private Location mLocation;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setGetDirectionListener(RecyclerViewAdapter.ILocationInfoHandler locationInfoHandler) {
        mLocationInfoHandler = locationInfoHandler;
        if (mAdapter != null) {
            mAdapter.setGetDirectionListener(locationInfoHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ls_upper_fragment, container, false);
        mContextText = (TextView) view.findViewById(R.id.txtNearbyContext);
        mSizeText = (TextView) view.findViewById(R.id.txtHotspotCount);
        mOfflineText = (TextView) view.findViewById(R.id.txtOfflineMessage);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.hotspotList);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mAdapter = new RecyclerViewAdapter(mContext != null ? mContext : inflater.getContext());
        mAdapter.setGetDirectionListener(mLocationInfoHandler);
        list.setAdapter(mAdapter);
        showAll();
        return view;
    }

    private void showAll() {
        if (mAdapter == null) {
            return;
        }
        mContextText.setText(mNearbyContext);
        mSizeText.setText(String.valueOf(mSize));
        mOfflineText.setText(mOfflineMsg);
        mOfflineText.setVisibility(mOfflineMsg != null && mHotspots.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.updateDataSet(new ArrayList<>(mHotspots), mLocation);
    }

    /** Number of hotspots found, shown in the header. */
    public void updateSize(int size) {
        mSize = size;
        showAll();
    }

    /** New results (online or offline) replace the list and clear the offline message; callers set a new one after. */
    public void updateDataSet(List<LSHotspot> hotspots, Location currentLocation) {
        mHotspots = new ArrayList<>(hotspots);
        mOfflineMsg = null;
        mLocation = currentLocation;
        showAll();
    }

    /** What the list is near ("near ..."), shown in the header. */
    public void updateNearbyHotspotContext(String nearbyContext) {
        mNearbyContext = nearbyContext;
        showAll();
    }

    /** Message shown in place of an empty list when offline. */
    public void setOfflineMsg(String message) {
        mOfflineMsg = message;
        showAll();
    }

    /**
     * Touches the sliding layer routes here reach the list's views, so list rows stay clickable
     * while the layer consumes the events to slide.
     */
    public boolean onTouchEvent(MotionEvent event) {
        View view = getView();
        if (view == null) {
            return false;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        boolean handled = view.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }
}
