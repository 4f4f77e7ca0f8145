/*
 * Lists Wi-Fi scan results by SSID in a RecyclerView, showing the list passed to the constructor
 * or to setData, and reports a tapped row's ScanResult to WifiListListener.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;

import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ViewHolder> {

    private ArrayList<ScanResult> wifiListToRender;
    private WifiListListener mListener;

    public WifiListAdapter(ArrayList<ScanResult> data, WifiListListener mListener) {
        this.mListener = mListener;
        // Kept by reference, not copied; changes made by the caller show after the next
        // notification.
        this.wifiListToRender = data;
    }

    public void setData(ArrayList<ScanResult> data){
        // Replaces the whole list and redraws every row; no sorting is applied.
        wifiListToRender = data;
        notifyDataSetChanged();
    }

    @Override
    public WifiListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_wifi_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ScanResult wifiItem = wifiListToRender.get(position);

        holder.wifiName.setText(wifiItem.SSID);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the entry at the position captured at bind when the row is tapped.
                mListener.selectedWifi(wifiListToRender.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null before the RecyclerView asks for the count.
        return wifiListToRender.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView wifiName;
        public View rootView;

        public ViewHolder(View v) {
            super(v);

            wifiName = (TextView) v.findViewById(R.id.wifiName);
            // rootView is the whole row, so a tap anywhere on it selects the network.
            rootView = v;
        }
    }

    public interface WifiListListener {
        void selectedWifi(ScanResult scanResult);
    }
}
