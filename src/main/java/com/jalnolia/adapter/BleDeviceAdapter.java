/*
 * Lists Bluetooth devices found by a scan and lets the user pick one. addDevice appends a device
 * unless one with the same address is already listed, and clear empties both the list and the
 * selection. Tapping a row moves the single selection: selectedPosition indexes devices, and each
 * item's selected flag decides whether its row gets the red border. getSelectedAddress and
 * getSelectedName read the chosen device and return null while nothing is picked.
 */
package com.jalnolia.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleDeviceAdapter extends BaseAdapter {

    Context context;
    List<DeviceItem> devices = new ArrayList<DeviceItem>();

    /**
     * -1 means nothing is selected. Any other value is an index into devices.
     */
    int selectedPosition = -1;

    class DeviceItem {
        private BluetoothDevice device;
        private boolean selected;

        public DeviceItem(BluetoothDevice device, boolean selected) {
            this.device = device;
            this.selected = selected;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public BleDeviceAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        devices.clear();
        // The index is reset together with the list, so a stale position cannot point into a
        // refilled list.
        selectedPosition = -1;
    }

    public void addDevice(BluetoothDevice device) {
        // Duplicates are found by a linear scan on the address string. For example, a second scan
        // result with the same address is dropped even if it reports a different name.
        Iterator<DeviceItem> it = devices.iterator();
        while (it.hasNext()) {
            DeviceItem item = it.next();
            if (item.getDevice().getAddress().equals(device.getAddress())) {
                return;
            }
        }

        devices.add(new DeviceItem(device, false));
    }

    @Override
    public int getCount() {
        if (devices != null) {
            return devices.size();
        } else {
            return 0;
        }
    }

    /**
     * 获得选中的设备Mac地址
     */
    public String getSelectedAddress() {
        // With no selection (-1) this returns null instead of indexing the list.
        if (selectedPosition != -1) {
            return devices.get(selectedPosition).getDevice().getAddress();
        }
        return null;
    }

    /**
     * 获得被选中的设备名称
     */
    public String getSelectedName() {
        if (selectedPosition != -1) {
            return devices.get(selectedPosition).getDevice().getName();
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Each call inflates a new row and ignores the recycled view that is passed in.
        View itemView = LayoutInflater.from(context).inflate(R.layout.ble_listitem_device, null);
        LinearLayout itemDeviceLinear = (LinearLayout) itemView.findViewById(R.id.item_device_linear);
        TextView deviceAddress = (TextView) itemView.findViewById(R.id.device_address);
        TextView deviceName = (TextView) itemView.findViewById(R.id.device_name);
        itemDeviceLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous item is unselected before this one is selected, so at most one flag
                // is true. notifyDataSetInvalidated then redraws every row so the borders match
                // the flags.
                if (selectedPosition != -1) {
                    devices.get(selectedPosition).setSelected(false);
                }
                selectedPosition = position;
                devices.get(position).setSelected(true);
                notifyDataSetInvalidated();
            }
        });
        if (devices.get(position).isSelected()) {
            itemDeviceLinear.setBackgroundResource(R.drawable.red_border);
        } else {
            itemDeviceLinear.setBackgroundResource(R.drawable.no_border);
        }
        final BluetoothDevice device = devices.get(position).getDevice();
        final String name = device.getName();
        // A null or empty name falls back to the unknown_device string.
        if (name != null && name.length() > 0) {
            deviceName.setText(name);
        } else {
            deviceName.setText(R.string.unknown_device);
        }

        deviceAddress.setText(device.getAddress());

        return itemView;
    }

}
