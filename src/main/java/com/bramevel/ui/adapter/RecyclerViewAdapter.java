/*
 * Shows nearby hotspots in a RecyclerView. updateDataSet replaces the rows with at most the count
 * set by the number_of_list_items resource and stores the current location. onBindViewHolder fills
 * each row with name, address and, when a location is known, the distance. Each holder keeps the
 * hotspot bound to it, and a tap passes that hotspot to the handler set with
 * setGetDirectionListener.
 */
package com.bramevel.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.ui.activity.HotspotUtils;
import com.bramevel.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recycler View Adapter.
 *
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.DataObjectHolder> {

    /**
     * The adapter's own list; updateDataSet copies into it rather than keeping the caller's list.
     */
    private List<LSHotspot> mDataset = new ArrayList<LSHotspot>();
    private Context mContext;
    private ILocationInfoHandler mLocationInfoHandler;
    /**
     * Null until updateDataSet supplies a location; while it is null, rows show no distance.
     */
    private Location mCurrentLocation;

    public RecyclerViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * The index must be in 0..size, as for List.add; the row's insertion is animated.
     */
    public void addItem(LSHotspot dataObj, int index) {
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * Removes the row at the index and animates its removal.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        LSHotspot lsHotspot = mDataset.get(position);
        holder.hotspot = lsHotspot;
        holder.text1.setText(lsHotspot.getSiteName());

        // Bind site address
        String locationName = lsHotspot.getSiteAddress();

        // Bind message for community
        if (lsHotspot.getSiteType().equalsIgnoreCase("community")) {
            // Community sites show the address inside the near text; other site types show the
            // bare address.
            locationName = String.format(Locale.US, mContext.getString(R.string.ls_near_text), lsHotspot.getSiteAddress());
        }

        holder.text2.setText(locationName);
        holder.siteImage.setImageResource(Utils.getSiteTypeIcon(holder.hotspot.getSiteType()));

        if (mCurrentLocation != null) {
            // A bare Location with an empty provider, used only to measure the distance.
            Location hotspotLocation = new Location("");
            hotspotLocation.setLatitude(lsHotspot.getLatitude());
            hotspotLocation.setLongitude(lsHotspot.getLongitude());

            // distanceTo returns meters, which are converted to miles before formatting; 1609 m
            // gives about 1.0 mile.
            double distanceMeters = mCurrentLocation.distanceTo(hotspotLocation);
            double milesDistance = getMilesFromMeter((float) distanceMeters);
            // HotspotUtils holds a context statically, and it is set here before formatting.
            HotspotUtils.setmContext(mContext);
            holder.text3.setText(HotspotUtils.getDistanceString(milesDistance, isHotspotDistanceKMUnit()));
        } else {
            holder.text3.setText("");
        }
    }

    /**
     * Checks whether the hotspot distance is to be shown in kilometers
     */
    public boolean isHotspotDistanceKMUnit() {
        // Kilometers are used for any locale other than exactly en_US, so en_GB gives true.
        boolean kmDistance = false;

        if (!mContext.getApplicationContext().getResources().getConfiguration().locale.equals(Locale.US)) {
            kmDistance = true;
        }

        return kmDistance;
    }

    /*
    * Get distance in miles
    */
    private double getMilesFromMeter(float meters) {
        // One meter is 0.000621371 miles, so 1000 m gives about 0.621.
        return meters * 0.000621371;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * @param currentLocation Most Recent Location
     * @param dataset         Latest Location List.
     */
    public void updateDataSet(List<LSHotspot> dataset, Location currentLocation) {
        mCurrentLocation = currentLocation;
        // Clearing first drops the old rows even when the new list is empty.
        mDataset.clear();

        if (dataset.size() > 0) {
            // Copies only the first getMinCount items; with 25 hotspots and a limit of 10, the
            // first 10 are shown.
            mDataset.addAll(dataset.subList(0, getMinCount(dataset.size())));
        }

        notifyDataSetChanged();
    }

    private int getMinCount(int size) {
        Resources resources = mContext.getResources();
        // The resource gives the row cap, and smaller lists are kept whole.
        int numberOfItems = resources.getInteger(R.integer.number_of_list_items);

        if (size > numberOfItems) {
            size = numberOfItems;
        }

        return size;
    }

    public void setGetDirectionListener(ILocationInfoHandler dataObjectHolder) {
        mLocationInfoHandler = dataObjectHolder;
    }

    public interface ILocationInfoHandler {
        void onShowLocationInformation(LSHotspot hotspot);
    }


    class DataObjectHolder extends RecyclerView.ViewHolder {

        View parent;  // View to Handle Click
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView siteImage;
        LSHotspot hotspot;

        DataObjectHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused on every bind.
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
            text3 = (TextView) itemView.findViewById(R.id.text3);
            siteImage = (ImageView) itemView.findViewById(R.id.item_icon);

            parent = itemView;
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hotspot is whatever onBindViewHolder last bound to this holder.
                    mLocationInfoHandler.onShowLocationInformation(hotspot);

                }
            });
        }
    }
}
