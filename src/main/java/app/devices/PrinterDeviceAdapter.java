/*
 * Supplies a list widget with one row per printer device, showing each device's name and port
 * address. The adapter keeps the list object it was given rather than a copy, so changes the
 * caller makes to it are seen by later calls. getCount treats a null list as empty, but getItem
 * and getView index the list directly, so the list must be set and the position in range whenever
 * a row is asked for.
 */
package app.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;
import com.bratatix.cpprintservice.R;

import java.util.List;

public class PrinterDeviceAdapter extends BaseAdapter
{
    public List<CAPrinterDevice> devices;
    public Context context;

    public PrinterDeviceAdapter(Context context, List<CAPrinterDevice> deviceList)
    {
        this.context = context;
        this.devices = deviceList;
    }

    @Override
    public int getCount()
    {
        // A null list counts as zero rows, so an adapter built before devices are known draws
        // nothing instead of failing.
        return this.devices == null ? 0 : this.devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is just the position, so ids move when devices are added or removed.
        return (long) position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is; a new row is inflated only when none is passed in.
        if (convertView==null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.printer_item, null);
        }
        if (convertView != null)
        {
            TextView nameText = (TextView) convertView.findViewById(R.id.tv_printerName);
            TextView addressText = (TextView) convertView.findViewById(R.id.tv_printerAddr);
            String name = this.devices.get(position).printer_name;
            String address = this.devices.get(position).port_address;
            // A null name or address leaves that text view untouched, so a recycled row can keep
            // the previous device's text.
            if (name != null)
            {
                nameText.setText(name);
            }
            if (address != null)
            {
                addressText.setText(address);
            }
        }
        return convertView;
    }
}
