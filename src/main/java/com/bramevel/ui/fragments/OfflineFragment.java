package com.bramevel.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevel.ui.R;

/**
 * Shown in place of the map when there is no network: a message saying no map is available.
 */
public class OfflineFragment extends Fragment {

    private String mMessage;
    private TextView mMessageView;

    public void setMessage(String message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ls_offline_fragment, container, false);
        mMessageView = (TextView) view.findViewById(R.id.txtOfflineMap);
        mMessageView.setText(mMessage);
        return view;
    }
}
