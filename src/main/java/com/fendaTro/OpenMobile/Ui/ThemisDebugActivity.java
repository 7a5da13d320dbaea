/*
 * Debug screen that lists every network in the network service's collection, with its Themis
 * ranking details rendered as HTML text. loadNetworks swaps in the collection's current list. A
 * runnable reposts itself every 5 seconds to reload and notify the adapter; onStart restarts that
 * loop and onStop cancels it. Rows are coloured by false-positive status or a Themis-sourced
 * record, and five taps on the list clear the service's cached data.
 */
package com.fendaTro.OpenMobile.Ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.themis.ThemisNetworkResponse;

import java.util.ArrayList;
import java.util.List;

public class ThemisDebugActivity extends AppCompatActivity {

    ListView networksList;
    /**
     * The task reposts itself, so it must be removed before it is posted again or a second loop
     * would run.
     */
    private Runnable refreshTask;
    private final Handler handler = new Handler();

    /**
     * networks stays null until loadNetworks runs. loadNetworks must therefore run before
     * setAdapter, because getCount reads the list.
     */
    private NetworkListAdapter adapter = new NetworkListAdapter();

    private class NetworkListAdapter extends BaseAdapter {
        private ArrayList<WifiNetwork> networks;

        private void appendRow(StringBuilder sb, String name, String value) {
            // Each row is a bold label, a colon and the value, ending with a line break for
            // Html.fromHtml.
            sb.append(String.format("<b>%s</b> : %s<br/>", name, value));
        }

        private String describeNetwork(WifiNetwork network) {
            StringBuilder sb = new StringBuilder();
            appendRow(sb, "SSID", network.ssid);
            List<String> bssids = NetworkService.getInstance(App.getContext()).getAssociatedBSSIDs(network.ssid);
            StringBuilder bssid = new StringBuilder();
            // Every BSSID is followed by a comma, including the last one. For example, two MACs a
            // and b give "a,b,".
            for (String mac : bssids) {
                bssid.append(mac);
                bssid.append(",");
            }
            appendRow(sb, "MacAddress", bssid.toString());
            // Status codes not listed here add no Status row. Only 50 and 2 add the detail rows.
            switch (network.getThemisRankingStatus()) {
                case 1:
                    appendRow(sb, "Status", "In progress");
                    break;
                case 50:
                    appendRow(sb, "Status", "Success");
                    appendThemisDetails(sb, network);
                    break;
                case -1:
                    appendRow(sb, "Status", "Unknown");
                    break;
                case 2:
                    appendRow(sb, "Status", "ResponseAvailable");
                    appendThemisDetails(sb, network);
                    break;
                case 100:
                    appendRow(sb, "Status", "Fail");
                    break;
            }
            return sb.toString();
        }

        private void appendThemisDetails(StringBuilder sb, WifiNetwork network) {
            appendRow(sb, "FalsePositive", network.isThemisFalsePositiveNetwork() ? "Yes" : "No");
            appendRow(sb, "MSS", "" + network.getThemisMinSignalLevel());
            appendRow(sb, "AS", ThemisNetworkResponse.getResponseJsonString(new ArrayList<>()));
            // An empty string is used when the network has no data source.
            String source = network.getThemisDataSource() != null ? network.getThemisDataSource().toString() : "";
            appendRow(sb, "pr", "" + network.getThemisProfileRestrictedValue());
            appendRow(sb, "Source", source);
        }

        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public Object getItem(int position) {
            return networks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WifiNetwork network = networks.get(position);
            String dataString = describeNetwork(network);
            TextView tv;
            // Recycling convertView as a TextView works because every row view created here is a
            // TextView.
            if (convertView != null)
                tv = (TextView) convertView;
            else
                tv = new TextView(ThemisDebugActivity.this);
            tv.setText(Html.fromHtml(dataString));

            // Red takes priority, so a false-positive network is red even when its record comes
            // from Themis.
            if (network.isThemisFalsePositiveNetwork()) {
                tv.setBackgroundColor(0xffff0000); //Red
            } else if (network.networkRecord != null &&
                    network.networkRecord.getSource() == WifiNetworkRecord.NetworkSource.THEMIS) {
                tv.setBackgroundColor(Color.rgb(0, 175, 0)); // Green
            } else {
                // The transparent background also resets the colour of a recycled view.
                tv.setBackgroundColor(0x00000000); //Transparent
            }
            return tv;
        }
    }

    private void loadNetworks() {
        NetworkCollection networkCollection = NetworkService.getInstance(App.getContext()).getNetworkCollection();
        // Replaces the list reference; the caller must notify the adapter.
        adapter.networks = networkCollection.getAllNetworks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themis_debug);
        networksList = (ListView)findViewById(R.id.themis_networks_list);
        loadNetworks();
        networksList.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Themis - Debug");
        }

        refreshTask = new Runnable() {
            @Override
            public void run() {
                loadNetworks();
                adapter.notifyDataSetChanged();
                // Reposting keeps the reload running every 5000 ms for as long as the task is not
                // removed.
                handler.postDelayed(refreshTask, 5000);
            }
        };

        // onStart removes this post and posts again, so only one task is pending.
        handler.postDelayed(refreshTask, 5000);

        networksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Counts taps on any row, not just repeated taps on the same row, and resets to 0
            // after the fifth tap clears the cache.
            int clickCount = 0;
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                clickCount++;
                if (clickCount == 5) {
                    NetworkService.getInstance(getApplicationContext()).deleteAllCachedData();
                    clickCount = 0;
                    Toast.makeText(ThemisDebugActivity.this, "Cleared cached networks...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 5000);
    }

    @Override
    protected void onStop() {
        // Stops the reload loop while the screen is not visible.
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }
}
