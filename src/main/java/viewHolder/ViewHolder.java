/*
 * Plain holder of TextView and ImageView references for one list row, grouped for Bluetooth
 * devices, nsd entries and Wi-Fi networks.
 */
package viewHolder;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder 
{
	public TextView	deviceName ;
	public TextView deviceAddress;
	public TextView deviceRegister;
	public ImageView bluetoothIcon ;

	public TextView	nsdName ;
	public TextView nsdAddress;
	public TextView nsdRegister;

	public TextView ssid ;
	public ImageView networkIcon ;

}
