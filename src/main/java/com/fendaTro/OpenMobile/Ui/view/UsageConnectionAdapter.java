/*
 * Turns a list of connection records into list rows, each showing an icon, the SSID and the
 * record's timestamp. getView builds each row from the record at its position. The icon comes from
 * BitmapCache, keyed on the record's directory id, its exclusive flag and, for Themis auth
 * directories, the auth method. The list is held by reference and data-set observers are ignored,
 * so the view learns of changes only when it asks for rows again.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.BitmapCache;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConnectionRecord;
import com.sollevel.themis.ThemisUtil;

import java.util.ArrayList;

public class UsageConnectionAdapter implements ListAdapter
{
    ArrayList<ConnectionRecord> connections;
    Activity activity;

    public UsageConnectionAdapter(ArrayList<ConnectionRecord> connections, Activity activity)
    {
        // need a reference to the activity that this is in because we need to be able to inflate
        // view inflater
        this.connections = connections;
        this.activity = activity;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Returning false for every position makes rows neither clickable nor selectable, so the
        // list only displays records.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {

    }

    @Override
    public int getCount()
    {
        return connections.size();
    }

    @Override
    public Object getItem(int position)
    {
        return connections.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ConnectionRecord connection = connections.get(position);
        // A new row is inflated on every call and convertView is never reused, so each row gets
        // its own view tree.
        View connectionsView = activity.getLayoutInflater().inflate(R.layout.usage_connection_item, null);

        ImageView icon = (ImageView)connectionsView.findViewById(R.id.connection_icon);

        // Directory ids that ThemisUtil recognises as Themis auth directories pass their auth
        // method to the cache as the wifi type. Every other record passes an empty string.
        String wifiType = ThemisUtil.isThemisAuthDirectoryId(connection.getDirId()) ?
                ThemisUtil.getAuthMethodFromThemisDirId(connection.getDirId()) : "";
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(activity.getApplicationContext(),
                connection.getDirId(), connection.isExclusive(), wifiType);
        icon.setImageBitmap(bitmap);

        TextView description = (TextView)connectionsView.findViewById(R.id.connection_ssid);
        description.setText(connection.getSsid());

        TextView timestamp = (TextView)connectionsView.findViewById(R.id.connection_timestamp);
        String time = (connections.size() == 0 && position == 0) ? "" : connection.getTimeStamp();
        timestamp.setText(time);

        return connectionsView;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

}
