/*
 * Lists the saved offline locations from the hotspot finder. When the intent's "mode" extra is
 * "manage", tapping a row opens a popup to delete or rename that location. The activity hands its
 * list to the inner adapter, which draws each row and tags the row's arrow with its position. A
 * tap posts showPopupMenu, which reads that position back through the row's holder. The chosen
 * menu item calls the hotspot finder first and changes the adapter's list only when that call
 * returns true. Renaming goes through SaveDialog, prefilled with the current name.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.ui.R;

import java.util.List;

public class SavedLocationsActivity extends BaseActivity {

    /**
     * Also used as the fragment tag when the rename dialog is shown.
     */
    private static final String TAG = "SavedLocationsActivity";
    private ListView mListSavedLocation;
    private SavedLocationArray mSavedLocationArray;
    /**
     * Value of the "mode" extra; null when the intent carries none.
     */
    private String mMode;
    private ProgressBar mProgressBar;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_locations);

        List<LSOfflineLocationEntity> allOfflineLocationsList;

        mListSavedLocation = (ListView) findViewById(R.id.listSavedLocation);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextView = (TextView) findViewById(R.id.txtViewDesc);

        setTitle(R.string.ls_saved_locations);
        setHomeAsUp(true);
        setTitleColor();

        Intent intent = getIntent();
        // Only the value "manage" turns on the row popup.
        mMode = intent.getStringExtra("mode");

        // The adapter holds this same list object, so its later removals and updates change this
        // list.
        allOfflineLocationsList = LSCore.getHotspotFinder().getSavedOfflineLocations();

        mSavedLocationArray = new SavedLocationArray(getApplicationContext(), allOfflineLocationsList, mMode);

        mTextView.setText(String.format(getString(R.string.ls_saved_location_desc), LSCore.getProductName()));

        if (mListSavedLocation != null)
            mListSavedLocation.setAdapter(mSavedLocationArray);

        // In manage mode the progress bar is hidden if it is showing; in other modes it keeps its
        // layout visibility.
        if (mMode != null && mMode.equals("manage") && mProgressBar != null) {
            if (mProgressBar.getVisibility() == View.VISIBLE)
                mProgressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                NavUtils.navigateUpFromSameTask(this);
                // Returning true marks the Up press as handled.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showPopupMenu(View view) {
        // The row's tag is the holder stored by getView; a row without a holder or without an
        // arrow is ignored.
        SavedLocationArray.ViewHolder holder = (SavedLocationArray.ViewHolder) view.getTag();

        if (holder == null || holder.imageRightArrow == null)
            return;

        // getView stores the row position on the arrow in manage mode, so this value indexes the
        // adapter's list; a tap on the third row reads 2 and takes the third entity.
        final int itemPostion = (int) holder.imageRightArrow.getTag();
        SavedLocationArray adapter = mSavedLocationArray;

        // The entity is captured now, so the menu acts on this object even if rows are redrawn
        // before an item is picked.
        final LSOfflineLocationEntity item = mSavedLocationArray.getSavedLocations().get(itemPostion);
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup, popup.getMenu());

        // Aligns the popup to the top right of the tapped row.
        popup.setGravity(Gravity.TOP | Gravity.RIGHT);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_delete) {

                    handleDeleteMenu(item, adapter);

                    return true;
                } else if (menuItem.getItemId() == R.id.menu_edit) {

                    handleEditMenu(item, itemPostion);

                    return true;
                }
                // Any other menu item is left unhandled.
                return false;
            }
        });

        popup.show();

    }

    /**
     * Deletes by the entity's key and drops the row only when the store reports success, so a
     * failed delete leaves the list unchanged.
     */
    private void handleDeleteMenu(LSOfflineLocationEntity item, SavedLocationArray adapter) {

        String key = item.getKey();

        boolean result = LSCore.getHotspotFinder().deleteOfflineLocationEntity(key);

        if (result) {
            adapter.remove(item);
        }
    }

    /**
     * Opens SaveDialog with no size line and the current name filled in; the position is captured
     * so the renamed entity replaces the same row.
     */
    private void handleEditMenu(final LSOfflineLocationEntity item, final int itemPostion) {
        SaveDialog editDialog = new SaveDialog();
        editDialog.setActivity(this);
        editDialog.setDialogClickListener(new SaveDialog.IDialogClickListener() {
            @Override
            public boolean onClickOk(String key) {

                // The first argument is the new name typed in the dialog and the second is the
                // entity's key; on true the local entity takes the new name and its row is
                // redrawn.
                boolean result = LSCore.getHotspotFinder().updateOfflineLocationName(key, item.getKey());

                if (result) {
                    item.setName(key);
                    mSavedLocationArray.update(itemPostion, item);
                }

                // SaveDialog ignores this return value and closes either way.
                return true;
            }

            @Override
            public boolean onCancelClick() {
                // Cancel changes nothing.
                return false;
            }
        });

        editDialog.setInfo(null, item.getName());

        // The dialog builds its view with the activity passed to setActivity, and the listener is
        // held only by this dialog instance.
        editDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Adapter over the activity's list; it shows each location's name and size and, in manage
     * mode, wires the row tap to the popup.
     */
    private class SavedLocationArray extends BaseAdapter {


        private List<LSOfflineLocationEntity> mSavedLocations;
        Context mContext;
        String mMode;

        SavedLocationArray(Context applicationContext, List<LSOfflineLocationEntity> list, String mode) {
            mSavedLocations = list;
            mContext = applicationContext;
            mMode = mode;
        }

        @Override
        public int getCount() {
            return mSavedLocations.size();
        }

        @Override
        public LSOfflineLocationEntity getItem(int i) {
            return mSavedLocations.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids do not tell rows apart.
            return 0;
        }

        List<LSOfflineLocationEntity> getSavedLocations() {
            return mSavedLocations;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SavedLocationArray.ViewHolder holder;
            // A new row inflates its layout and keeps a holder in its tag; a recycled row reuses
            // that holder, which showPopupMenu also reads.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.saved_location_entry, null);

                holder = new SavedLocationArray.ViewHolder();

                holder.imagePinDrop = (ImageView) convertView.findViewById(R.id.imagePindrop);
                holder.txtLocationName = (TextView) convertView.findViewById(R.id.txtViewLocationName);
                holder.imageRightArrow = (ImageView) convertView.findViewById(R.id.imageRightArrow);
                holder.txtDownloadStatus = (TextView) convertView.findViewById(R.id.textDownloadStatus);

                convertView.setTag(holder);
            } else {
                holder = (SavedLocationArray.ViewHolder) convertView.getTag();
            }

            LSOfflineLocationEntity item = mSavedLocations.get(position);

            holder.imagePinDrop.setImageResource(R.drawable.pin_drop);
            holder.txtLocationName.setText(item.getName());

            // HotspotUtils turns the byte count into display text, which is shown after the
            // map-size label.
            double mapSizeInBytes = item.getSize();
            String unit = HotspotUtils.getSizeText(getApplicationContext(), mapSizeInBytes);

            holder.txtDownloadStatus.setText(String.format("%s%s", getString(R.string.ls_map_size), unit));

            // This check ignores case, unlike the exact match in onCreate.
            if ("manage".equalsIgnoreCase(mMode)) {

                holder.imageRightArrow.setImageResource(R.drawable.right_arrow);
                // The position is stored again on each bind, because a recycled row may now show a
                // different entry.
                holder.imageRightArrow.setTag(position);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posting runs the popup after the current click handling returns.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                showPopupMenu(v);
                            }
                        });
                    }
                });

            } else {
                holder.imageRightArrow.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {

            private ImageView imagePinDrop;
            private TextView txtLocationName;
            private TextView txtDownloadStatus;
            private ImageView imageRightArrow;
        }

        /**
         * Removes the first entry equal to the item and redraws; called after a successful delete.
         */
        void remove(LSOfflineLocationEntity item) {
            mSavedLocations.remove(item);
            notifyDataSetChanged();
        }

        /**
         * Replaces the entry at the index and redraws; called after a successful rename.
         */
        void update(int index, LSOfflineLocationEntity item) {
            mSavedLocations.set(index, item);
            notifyDataSetChanged();
        }
    }
}
