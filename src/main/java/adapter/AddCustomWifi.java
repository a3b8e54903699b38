/*
 * Adapts a list of Wi-Fi scan results to list rows. Each row shows the network's SSID beside one
 * fixed Wi-Fi icon, and row views are recycled through a ViewHolder kept in each view's tag.
 */
package adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrinia.R;

import java.util.List;

import viewHolder.ViewHolder;

/**
 * List adapter over the phone's Wi-Fi scan results: one row for each access point, showing its SSID.
 */
public class AddCustomWifi extends BaseAdapter {

	/**
	 * The caller's list object itself is kept, so entries the caller adds or removes change
	 * getCount and the rows on the next layout pass.
	 */
	List<ScanResult> wifiList;
	LayoutInflater mInflator;

	public AddCustomWifi(Context context, List<ScanResult> wifiList) {
		this.wifiList = wifiList;
		mInflator = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return wifiList.size();
	}

	@Override
	public Object getItem(int position) {
		return wifiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids do not follow an access point when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view already carries its ViewHolder in its tag, so findViewById runs only
		// when a row is first inflated.
		if (view == null) {
			view = mInflator.inflate(R.layout.add_custom_wifi, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.ssid = (TextView) view.findViewById(R.id.wifi_ssid);
			viewHolder.networkIcon = (ImageView) view.findViewById(R.id.wifi_icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		ScanResult scanResult = wifiList.get(position);
		viewHolder.ssid.setText(scanResult.SSID);
		// Every row gets the same icon, whatever the scan result's signal strength.
		viewHolder.networkIcon.setImageResource(R.drawable.wifi_enabled);
		return view;
	}
}
