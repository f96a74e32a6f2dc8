/*
 * Stand-in for a broadcast body-composition scale (a device, not rebuilt). It builds the
 * 31-byte advertisement such a scale sends from the values a test gives, and hands it to the
 * scanner's callbacks through Robolectric's ShadowBluetoothLeScanner. As a broadcast double
 * scale it listens for the app's advertisement and takes the unit it carries. The nested shadow
 * lets it hear that advertisement: Robolectric's ShadowBluetoothLeAdvertiser keeps the last
 * advertising data only for the three-argument startAdvertising, so the four-argument one is
 * recorded the same way and then run as the framework runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class StandInBroadcastScale {
  private final String mac;
  private final BluetoothAdapter adapter;
  private int unit = 1;
  private int frameNo;
  private byte[] last;

  public StandInBroadcastScale(String mac) {
    this.mac = mac;
    adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true); // the phone's Bluetooth is on, as advertising needs
  }

  /** The scale's unit code in its advertisements: 0 or 1 kg, 2 lb, 3 jin. */
  public void setUnit(int unit) {
    this.unit = unit;
  }

  /** An advertisement while the weight still moves. */
  public void weighing(double weightKg) {
    advertise(advertisement(false, weightKg, 0, frameNo));
  }

  /** The stable advertisement of a new measurement, under the next frame number. */
  public void measured(double weightKg, int impedance) {
    advertise(advertisement(true, weightKg, impedance, ++frameNo));
  }

  /** The last advertisement again, as the scale repeats it. */
  public void repeat() {
    advertise(last);
  }

  /**
   * Flags, then the name as "0201060609" gives, then manufacturer data: company id (12–13), mac
   * (14–19), stable bit and unit (20), weight ×100 little-endian (21–22), impedance (23–24),
   * versions (25–26) and the frame number (29–30).
   */
  public byte[] advertisement(boolean stable, double weightKg, int impedance, int frame) {
    byte[] bytes = new byte[31];
    byte[] head = {2, 1, 6, 6, 9, 'S', 'c', 'a', 'l', 'e', 20, (byte) 0xFF, (byte) 0xA0, 0x01};
    System.arraycopy(head, 0, bytes, 0, head.length);
    String[] macParts = mac.split(":");
    for (int i = 0; i < 6; i++) {
      bytes[14 + i] = (byte) Integer.parseInt(macParts[i], 16);
    }
    bytes[20] = (byte) ((stable ? 1 : 0) | (unit << 1));
    int weight = (int) Math.round(weightKg * 100);
    bytes[21] = (byte) weight;
    bytes[22] = (byte) (weight >> 8);
    bytes[23] = (byte) impedance;
    bytes[24] = (byte) (impedance >> 8);
    bytes[25] = 2;
    bytes[26] = 3;
    bytes[29] = (byte) (frame >> 8);
    bytes[30] = (byte) frame;
    return bytes;
  }

  /** Hands the bytes to every scan callback as an advertisement of this scale. */
  public void advertise(byte[] bytes) {
    last = bytes;
    // The timestamp is JVM nanoTime, not the platform's elapsed realtime since boot, so it does
    // not follow Robolectric's clock.
    ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes),
        -50, System.nanoTime());
    for (ScanCallback callback : scanCallbacks()) {
      // Always all-matches, whatever callback type the scan asked for; the platform uses the
      // scan's own type.
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** A scan failure with the scanner's error code, to every scan callback. */
  public void failScan(int errorCode) {
    for (ScanCallback callback : scanCallbacks()) {
      callback.onScanFailed(errorCode);
    }
  }

  /** The callbacks of the scans running now. */
  public Set<ScanCallback> scanCallbacks() {
    return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
  }

  /** The service UUID the app advertises now, or null when it advertises nothing. */
  public UUID heardUuid() {
    ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
    AdvertiseData data = advertiser.getLastAdvertisingData();
    if (advertiser.getAdvertisementRequestCount() == 0 || data == null) {
      return null;
    }
    return data.getServiceUuids().get(0).getUuid();
  }

  /**
   * What a broadcast double scale does with the app's advertisement: when it names this scale's
   * mac ("fefe", 12 mac digits, model id, unit), the scale takes its unit.
   */
  public void listen() {
    UUID heard = heardUuid();
    if (heard == null) {
      return;
    }
    String hex = heard.toString().replace("-", "");
    if (hex.substring(4, 16).equalsIgnoreCase(mac.replace(":", ""))) {
      unit = Integer.parseInt(hex.substring(20, 22), 16);
    }
  }

  /** Records the four-argument startAdvertising's data as the last advertising data. */
  @Implements(BluetoothLeAdvertiser.class)
  public static class RecordingAdvertiserShadow extends ShadowBluetoothLeAdvertiser {
    @RealObject private BluetoothLeAdvertiser realAdvertiser;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
        AdvertiseData scanResponse, AdvertiseCallback callback) {
      super.startAdvertising(settings, advertiseData, callback);
      reflector(AdvertiserReflector.class, realAdvertiser)
          .startAdvertising(settings, advertiseData, scanResponse, callback);
    }
  }

  @ForType(BluetoothLeAdvertiser.class)
  interface AdvertiserReflector {
    @Direct
    void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
        AdvertiseData scanResponse, AdvertiseCallback callback);
  }
}
