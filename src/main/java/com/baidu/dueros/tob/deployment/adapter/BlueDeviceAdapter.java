/*
 * A RecyclerView adapter over the caller's list of Bluetooth devices. Each row inflates
 * item_bluedevice and shows the device name. A tap passes that row's device to the selection
 * listener, if one is set.
 */
package com.baidu.dueros.tob.deployment.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.dueros.tob.deployment.R;

import java.util.List;

/**
 * The speakers found, one card each with its name; a tap picks the speaker.
 */
public class BlueDeviceAdapter extends RecyclerView.Adapter<BlueDeviceAdapter.ViewHolder> {
    private final Context context;
    /**
     * The caller's list itself, not a copy; the caller must notify the adapter after changing it.
     */
    private final List<BluetoothDevice> devices;
    private OnItemSelectedListener listener;

    public BlueDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bluedevice, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The device is captured when the row is bound; a rebind after the list changes sets a new
        // click listener with the new device.
        final BluetoothDevice device = devices.get(position);
        holder.name.setText(device.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a listener set after the rows were bound still receives
                // taps.
                if (listener != null) {
                    listener.onItemSelected(device);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(BluetoothDevice bluetoothDevice);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_device_name);
        }
    }
}
