/*
 * Wraps the GATT connection to a scale. It finds the scale's characteristics, queues their setup,
 * and routes every incoming value to one callback. On discovery the code checks whether the holtek
 * service is present. If so it uses the holtek read/write pair and calls setHoltek; otherwise it
 * looks up the IBT pair plus the optional BLE, name and model characteristics. The battery
 * characteristic is looked up either way. These fields are shared by discovery, setup, the
 * write/read helpers and disconnect, and they are cleared on disconnect. After that, writes are
 * dropped and the battery read reports false until the next discovery.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleCallbacks> {

  BluetoothGattCharacteristic ibtReadCharacteristic;
  BluetoothGattCharacteristic ibtWriteCharacteristic;

  BluetoothGattCharacteristic bleReadCharacteristic;
  BluetoothGattCharacteristic bleWriteCharacteristic;

  BluetoothGattCharacteristic nameReadCharacteristic;
  BluetoothGattCharacteristic internalModelCharacteristic;

  BluetoothGattCharacteristic batteryCharacteristic;

  ScaleBleManager(final Context context) {
    super(context);
  }

  @Override protected BleManagerGattCallback getGattCallback() {
    return gattCallback;
  }

  public interface ScaleBleCallbacks extends BleManagerCallbacks {

    /**
     * 接收到搜索到的特征数据
     *
     * @param characteristic 特征
     */
    void onReceiveData(BluetoothGattCharacteristic characteristic);

    /**
     * 握手是holtek的称
     */
    void setHoltek();
  }

  private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

    // The device counts as supported only when both an IBT read and an IBT write characteristic
    // were found. The other characteristics are optional.
    @Override protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {

      final BluetoothGattService holtekService =
          gatt.getService(BleConst.UUID_IBT_SERVICES_1);
      boolean isHoltek = holtekService != null;

      batteryCharacteristic = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE,
          BleConst.UUID_BATTERY_INFO_READER);

      if (isHoltek) {
        // holtek的秤
        mCallbacks.setHoltek();
        ibtReadCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
        ibtWriteCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
      } else {
        ibtReadCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
        ibtWriteCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);

        bleReadCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
        bleWriteCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);

        nameReadCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);

        internalModelCharacteristic =
            getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES,
                BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
      }

      // The holtek branch does not look up the BLE, name or model characteristics. They stay null
      // as long as a prior disconnect cleared them.
      return ibtReadCharacteristic != null && ibtWriteCharacteristic != null;
    }

    // Requests are queued in this order: measurement notifications first, then BLE indications if
    // present, then a name read or, when there is no name characteristic, a fixed two-byte write
    // to the model characteristic. Only one of those last two is queued.
    @Override protected Queue<Request> initGatt(final BluetoothGatt gatt) {
      final LinkedList<Request> requests = new LinkedList<>();
      // 开启测量数据读取
      requests.add(Request.newEnableNotificationsRequest(ibtReadCharacteristic));
      if (bleReadCharacteristic != null) {
        // 开启BLE数据读取
        requests.add(Request.newEnableIndicationsRequest(bleReadCharacteristic));
      }
      // 读取BLE信息
      if (nameReadCharacteristic != null) {
        // 读取广播名
        requests.add(Request.newReadRequest(nameReadCharacteristic));
      } else if (internalModelCharacteristic != null) {
        // 发送型号读取
        final byte[] modelData = new byte[]{66, 4};
        requests.add(Request.newWriteRequest(internalModelCharacteristic, modelData));
      }
      return requests;
    }

    // Handles from the closed connection are dropped so that no helper writes through a stale
    // characteristic.
    @Override protected void onDeviceDisconnected() {
      ibtReadCharacteristic = null;
      ibtWriteCharacteristic = null;
      bleReadCharacteristic = null;
      bleWriteCharacteristic = null;
      nameReadCharacteristic = null;
      internalModelCharacteristic = null;
      batteryCharacteristic = null;
    }

    // Reads, notifications and indications all go to onReceiveData, and the receiver tells them
    // apart by the characteristic itself.
    @Override protected void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }

    @Override protected void onCharacteristicNotified(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }

    @Override protected void onCharacteristicIndicated(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }
  };

  /**
   * Silently does nothing while there is no IBT write characteristic, for example before discovery
   * or after a disconnect.
   */
  public void writeIbtData(byte[] data) {
    if (ibtWriteCharacteristic != null) {
      ibtWriteCharacteristic.setValue(data);
      writeCharacteristic(ibtWriteCharacteristic);
    }
  }

  /**
   * 如果秤没有ble写入特征，用IBT的写入特征替代
   */
  public void writeBleData(byte[] data) {
    BluetoothGattCharacteristic characteristic;
    if (bleWriteCharacteristic == null) {
      characteristic = ibtWriteCharacteristic;
    } else {
      characteristic = bleWriteCharacteristic;
    }
    if (characteristic != null) {
      characteristic.setValue(data);
      writeCharacteristic(characteristic);
    }
  }

  /**
   * 如果秤没有型号写入特征，用IBT的写入特征替代
   */
  public void writeModelData(byte[] data) {
    BluetoothGattCharacteristic characteristic;
    if (internalModelCharacteristic == null) {
      characteristic = ibtWriteCharacteristic;
    } else {
      characteristic = internalModelCharacteristic;
    }
    if (characteristic != null) {
      characteristic.setValue(data);
      writeCharacteristic(characteristic);
    }
  }

  /**
   * Returns false when the scale exposes no battery characteristic. Otherwise it returns whether
   * the read was issued, and the value arrives later through onCharacteristicRead and
   * onReceiveData.
   */
  public boolean readBatteryInfo() {
    if (batteryCharacteristic != null) {
      return readCharacteristic(batteryCharacteristic);
    } else {
      return false;
    }
  }
}
