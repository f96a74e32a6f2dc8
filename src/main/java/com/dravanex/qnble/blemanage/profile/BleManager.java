/*
 * Keeps one GATT client and runs its operations through a FIFO queue guarded by a busy flag. A
 * successful connection stores the client, tells the owner and starts discovery; if the subclass
 * accepts the services, its initGatt requests are queued and started, otherwise the link is
 * dropped. Each read, write or descriptor-write callback clears the flag and starts the next
 * request. A disconnection resets the queue, flag and indicated set before the subclass and then
 * the owner are told.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one GATT connection: connects, discovers services, lets the subclass check them and
 * then runs its {@link BleManagerGattCallback#initGatt} requests, and later reads and writes,
 * one request at a time, since a GATT client can have only one operation in flight.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

  /**
   * Client Characteristic Configuration descriptor, written to enable notifications or
   * indications.
   */
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  protected final Context mContext;

  /**
   * Receives connection events; it has to be set before the first connection state arrives, as the
   * callback calls it directly.
   */
  protected E mCallbacks;

  /**
   * The live client; enqueue refuses requests while it is null. It is set by connect and again on
   * a connected callback, and cleared on disconnection only when the closing client is this one.
   */
  private BluetoothGatt mBluetoothGatt;

  private final LinkedList<Request> mRequests = new LinkedList<>();

  /**
   * True from the moment a request starts until its completion callback; while it is set, new
   * requests only wait in the queue.
   */
  private boolean mBusy;

  /**
   * Characteristics whose changes arrive as indications; every other change is a notification.
   */
  private final Set<BluetoothGattCharacteristic> mIndicated = new HashSet<>();

  public BleManager(final Context context) {
    mContext = context;
  }

  protected abstract BleManagerGattCallback getGattCallback();

  public void setGattCallbacks(E callbacks) {
    mCallbacks = callbacks;
  }

  /**
   * Closes any previous client first, so one manager never holds two; the false autoConnect
   * argument asks for a direct connection attempt.
   */
  public void connect(final BluetoothDevice device) {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.close();
      mBluetoothGatt = null;
    }
    mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
  }

  /**
   * Only asks for the disconnection; the clean-up happens when the disconnected state arrives in
   * the callback.
   */
  public void disconnect() {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.disconnect();
    }
  }

  protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid,
      UUID characteristicUuid) {
    BluetoothGattService service = gatt.getService(serviceUuid);
    return service == null ? null : service.getCharacteristic(characteristicUuid);
  }

  /**
   * Queues a write of the characteristic's current value.
   */
  public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    return characteristic != null
        && enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
  }

  /**
   * Queues a read; the value arrives in {@link BleManagerGattCallback#onCharacteristicRead}.
   */
  public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
    return characteristic != null && enqueue(Request.newReadRequest(characteristic));
  }

  /**
   * True means queued, not done; the outcome arrives only through the callbacks.
   */
  private boolean enqueue(Request request) {
    if (mBluetoothGatt == null) {
      return false;
    }
    mRequests.add(request);
    nextRequest();
    return true;
  }

  private void nextRequest() {
    // Loops so that requests that fail to start are dropped in turn: with [write that cannot
    // start, read], the write is skipped, the read starts and the loop ends with the flag set.
    while (!mBusy && mBluetoothGatt != null && !mRequests.isEmpty()) {
      mBusy = true;
      // A request that cannot start gets no callback, so the queue moves on at once.
      if (!execute(mBluetoothGatt, mRequests.poll())) {
        mBusy = false;
      }
    }
  }

  /**
   * Called from the read, write and descriptor-write callbacks whatever their status, so a failed
   * operation still frees the queue.
   */
  private void requestCompleted() {
    mBusy = false;
    nextRequest();
  }

  private boolean execute(BluetoothGatt gatt, Request request) {
    final BluetoothGattCharacteristic characteristic = request.characteristic;
    switch (request.type) {
      case Request.READ:
        return gatt.readCharacteristic(characteristic);
      case Request.WRITE:
        // The request's own copy goes onto the characteristic right before the write, since one
        // characteristic object is shared by all requests for it.
        characteristic.setValue(request.value);
        return gatt.writeCharacteristic(characteristic);
      default:
        boolean indications = request.type == Request.ENABLE_INDICATIONS;
        BluetoothGattDescriptor descriptor =
            characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Both steps are needed: enabling local delivery lets changes reach the callback, and the
        // descriptor write tells the device to send them. A false return starts nothing, so no
        // callback follows.
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
          return false;
        }
        if (indications) {
          // Marked before the descriptor write, so a change arriving right after it is already
          // routed as an indication.
          mIndicated.add(characteristic);
        }
        descriptor.setValue(indications ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
  }

  /**
   * One GATT operation of the queue.
   */
  protected static final class Request {
    private static final int ENABLE_NOTIFICATIONS = 0;
    private static final int ENABLE_INDICATIONS = 1;
    private static final int READ = 2;
    private static final int WRITE = 3;

    private final int type;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    private Request(int type, BluetoothGattCharacteristic characteristic, byte[] value) {
      this.type = type;
      this.characteristic = characteristic;
      this.value = value;
    }

    public static Request newEnableNotificationsRequest(
        BluetoothGattCharacteristic characteristic) {
      return new Request(ENABLE_NOTIFICATIONS, characteristic, null);
    }

    public static Request newEnableIndicationsRequest(
        BluetoothGattCharacteristic characteristic) {
      return new Request(ENABLE_INDICATIONS, characteristic, null);
    }

    public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
      return new Request(READ, characteristic, null);
    }

    /**
     * The value is kept with the request, so a later write to the same characteristic cannot
     * change what this one sends.
     */
    public static Request newWriteRequest(BluetoothGattCharacteristic characteristic,
        byte[] value) {
      return new Request(WRITE, characteristic, value == null ? null : value.clone());
    }
  }

  /**
   * The GATT callback of the connection; the subclass says which services it needs, what to do
   * once they are found, and gets the data that arrives.
   */
  protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

    protected abstract void onDeviceDisconnected();

    protected void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
    }

    protected void onCharacteristicNotified(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
    }

    protected void onCharacteristicIndicated(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // A connected state with a failure status matches neither branch and is ignored; a
      // disconnected state is handled whatever its status.
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        mBluetoothGatt = gatt;
        mCallbacks.onDeviceConnected();
        gatt.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        mRequests.clear();
        mIndicated.clear();
        mBusy = false;
        gatt.close();
        // Compared so that a newer client made by connect in the meantime is kept.
        if (mBluetoothGatt == gatt) {
          mBluetoothGatt = null;
        }
        // The subclass hears first, then the owner, which for BleProfileService stops the service.
        onDeviceDisconnected();
        mCallbacks.onDeviceDisconnected();
      }
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // A failed discovery or a missing required service ends in disconnect, which reaches the
      // owner through the disconnected state.
      if (status == BluetoothGatt.GATT_SUCCESS && isRequiredServiceSupported(gatt)) {
        // initGatt must return a queue, even an empty one; its requests go behind any already
        // waiting and start at once if none is in flight.
        mRequests.addAll(initGatt(gatt));
        nextRequest();
      } else {
        gatt.disconnect();
      }
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        onCharacteristicRead(gatt, characteristic);
      }
      requestCompleted();
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      requestCompleted();
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
        int status) {
      requestCompleted();
    }

    @Override public void onCharacteristicChanged(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      // The set is filled only by enable-indication requests, so a characteristic enabled for
      // notifications lands in onCharacteristicNotified.
      if (mIndicated.contains(characteristic)) {
        onCharacteristicIndicated(gatt, characteristic);
      } else {
        onCharacteristicNotified(gatt, characteristic);
      }
    }
  }
}
