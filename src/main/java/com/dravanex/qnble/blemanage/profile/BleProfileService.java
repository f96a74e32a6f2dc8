/*
 * Runs one BLE connection as a started service: the first start command builds the subclass's
 * manager and registers the service as its callbacks, and each start command connects to
 * mDeviceAddress, which the subclass must set beforehand. The service stops itself when Bluetooth
 * or the address is missing, and when the manager reports a disconnection.
 */
package com.dravanex.qnble.blemanage.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.dravanex.qnble.utils.BleUtils;

/**
 * A started service that holds the connection to one device, at {@link #mDeviceAddress}, and
 * stops itself when that connection ends.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {

  protected String mDeviceAddress;

  protected boolean mConnected;

  private BleManager mBleManager;

  protected abstract BleManager initializeManager();

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (mBleManager == null) {
      mBleManager = initializeManager();
      mBleManager.setGattCallbacks(this);
    }
    BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(this);
    if (adapter == null || mDeviceAddress == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    mBleManager.connect(adapter.getRemoteDevice(mDeviceAddress));
    // The system redelivers the last intent if it kills the service.
    return START_REDELIVER_INTENT;
  }

  @Override public void onDeviceConnected() {
    mConnected = true;
  }

  @Override public void onDeviceDisconnected() {
    mConnected = false;
    stopSelf();
  }
}
