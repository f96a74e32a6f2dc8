package com.dravanex.qnble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleUtils {
    private BleUtils() {
    }

    /**
     * The adapter of the system's BluetoothManager; null on a device without Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // Null when the system has no Bluetooth service. Its adapter can also be null.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
