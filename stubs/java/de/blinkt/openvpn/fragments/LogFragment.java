package de.blinkt.openvpn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stand-in for LogFragment of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central): a list of the lines in the library's log buffer (core.VpnStatus).
 */
public class LogFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        for (LogItem item : VpnStatus.getlogbuffer()) {
            adapter.add(item.getString(getActivity()));
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        return list;
    }
}
