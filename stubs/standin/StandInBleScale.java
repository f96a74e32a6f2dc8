/*
 * Stand-in for a BLE body-composition scale (a device, not rebuilt). It plays the scale through
 * Robolectric's Bluetooth shadows: when the SDK connects to its mac it offers the scale's GATT
 * services, connects, and then answers as the scale does: scale info once notifications are on,
 * a WiFi result for a WiFi frame. A test makes it weigh, send stored records or report its
 * battery; it builds those frames from the values given, with real checksums, and keeps every
 * frame the SDK writes to it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBleScale {
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final long SECONDS_1970_TO_2000 = 946656000L;

  private final String mac;
  private final boolean holtek;
  private final List<byte[]> received = new ArrayList<>();
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private BluetoothGattCharacteristic measureRead;
  private BluetoothGattCharacteristic bleReader;
  private BluetoothGattCharacteristic battery;
  private int batteryPercent = 100;
  private int unit = 1;

  /**
   * @param holtek a holtek scale offers only the alternate service's read/write pair and sends
   *     weights in hundredths of a kilogram; the other sends tenths
   */
  public StandInBleScale(String mac, boolean holtek) {
    this.mac = mac;
    this.holtek = holtek;
    BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager.getAdapter();
    shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onNewGattConnection);
  }

  public void setBatteryPercent(int percent) {
    batteryPercent = percent;
  }

  /** Every frame the SDK wrote to the scale, in order. */
  public List<byte[]> received() {
    return received;
  }

  /** The last frame written with this command, or null. */
  public byte[] lastReceived(int command) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if ((received.get(i)[0] & 0xFF) == command) {
        return received.get(i);
      }
    }
    return null;
  }

  /** A weight frame: kind 0 real-time, 1 body fat, 2 heart rate, 3 finished. */
  public void weigh(int kind, double weightKg, int resistance, int heartRate) {
    int raw = (int) Math.round(weightKg * (holtek ? 100 : 10));
    notifyFrame(frame(0x10, kind, raw >> 8, raw, resistance >> 8, resistance, heartRate));
  }

  /** Stored records from the scale's memory, each {time in ms, weight in kg, resistance}. */
  public void sendStoredRecords(double[]... records) {
    for (int i = 0; i < records.length; i++) {
      long seconds = (long) records[i][0] / 1000 - SECONDS_1970_TO_2000;
      int raw = (int) Math.round(records[i][1] * (holtek ? 100 : 10));
      int resistance = (int) records[i][2];
      notifyFrame(frame(0x23, records.length, i + 1, (int) (seconds >> 24), (int) (seconds >> 16),
          (int) (seconds >> 8), (int) seconds, raw >> 8, raw, resistance >> 8, resistance));
    }
  }

  /** Sends raw bytes as the scale's notification, as a broken frame would arrive. */
  public void notifyFrame(byte[] frame) {
    measureRead.setValue(frame);
    app.onCharacteristicChanged(gatt, measureRead, frame);
  }

  /** [command, length, payload…, sum of the bytes before & 0xFF] */
  public static byte[] frame(int command, int... payload) {
    byte[] frame = new byte[payload.length + 3];
    frame[0] = (byte) command;
    frame[1] = (byte) frame.length;
    int sum = frame[0] + frame[1];
    for (int i = 0; i < payload.length; i++) {
      frame[i + 2] = (byte) payload[i];
      sum += frame[i + 2] & 0xFF;
    }
    frame[frame.length - 1] = (byte) sum;
    return frame;
  }

  private void onNewGattConnection(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
    BluetoothGattService main;
    if (holtek) {
      main = service(shadowGatt, "0000fff0");
      measureRead = notifying(shadowGatt, main, "0000fff1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      writable(main, "0000fff2");
    } else {
      main = service(shadowGatt, "0000ffe0");
      measureRead = notifying(shadowGatt, main, "0000ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      writable(main, "0000ffe3");
      bleReader = notifying(shadowGatt, main, "0000ffe2", BluetoothGattCharacteristic.PROPERTY_INDICATE);
      writable(main, "0000ffe4");
      BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(uuid("00002a00"),
          BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
      name.setValue("Scale");
      service(shadowGatt, "00001800").addCharacteristic(name);
    }
    battery = new BluetoothGattCharacteristic(uuid("00002a19"),
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    service(shadowGatt, "0000180f").addCharacteristic(battery);
    app = shadowGatt.getGattCallback();
    shadowGatt.setGattCallback(new Wire());
    new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
  }

  private static UUID uuid(String prefix) {
    return UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
  }

  private static BluetoothGattService service(ShadowBluetoothGatt shadowGatt, String prefix) {
    BluetoothGattService service =
        new BluetoothGattService(uuid(prefix), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    shadowGatt.addDiscoverableService(service);
    return service;
  }

  private static BluetoothGattCharacteristic notifying(ShadowBluetoothGatt shadowGatt,
      BluetoothGattService service, String prefix, int property) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(prefix),
        property, BluetoothGattCharacteristic.PERMISSION_READ);
    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    shadowGatt.allowCharacteristicNotification(characteristic);
    return characteristic;
  }

  private static void writable(BluetoothGattService service, String prefix) {
    service.addCharacteristic(new BluetoothGattCharacteristic(uuid(prefix),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
  }

  /** Sits between the shadow GATT and the SDK's callback, as the scale's side of the link. */
  private class Wire extends BluetoothGattCallback {
    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
        byte[] value, int status) {
      app.onCharacteristicRead(g, c, value, status);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
        int status) {
      byte[] frame = c.getValue().clone();
      received.add(frame);
      app.onCharacteristicWrite(g, c, status);
      if ((frame[0] & 0xFF) == 0x13) {
        unit = frame[2];
      } else if ((frame[0] & 0xFF) == 0x30) {
        BluetoothGattCharacteristic reply = bleReader != null ? bleReader : measureRead;
        byte[] result = frame(0x31, 1); // the scale joined the network
        reply.setValue(result);
        app.onCharacteristicChanged(gatt, reply, result);
      }
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d,
        int status) {
      app.onDescriptorWrite(g, d, status);
      if (d.getCharacteristic() == measureRead
          && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
        battery.setValue(new byte[] {(byte) batteryPercent});
        notifyFrame(frame(0x12, 2, 3, unit));
      }
    }
  }
}
