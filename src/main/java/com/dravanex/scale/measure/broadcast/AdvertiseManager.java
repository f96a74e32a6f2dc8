/*
 * Advertises a scale's mac, modelId and unit over BLE as a single 128-bit service UUID, and stops
 * that advertisement again. getInstance hands out one shared instance. startAdvertising builds the
 * settings, an empty scan response and the UUID payload, then passes them to the adapter's LE
 * advertiser along with the caller's callback. stopAdvertising needs that same callback object,
 * because the platform advertiser identifies an advertisement by its callback. Both methods return
 * false without touching the radio when there is no adapter or advertiser, and start also fails
 * when the UUID cannot be built.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdvertiseManager {
    private AdvertiseManager() {

    }

    /**
     * Holder idiom: the JVM initialises this class on the first getInstance call, so the singleton
     * is created once and thread-safely without explicit locking.
     */
    private static class InstanceHolder {
        private static AdvertiseManager INSTANCE = new AdvertiseManager();
    }

    public static AdvertiseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A timeout of 0 means the platform keeps advertising until stopAdvertising is called, so the
     * caller owns ending it.
     */
    private AdvertiseSettings buildSettings() {
        return new AdvertiseSettings.Builder()
                .setConnectable(false)//不可连接
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//延迟低
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)//功率高
                .setTimeout(0)//不超时
                .build();
    }

    /**
     * The scale's whole identity travels in the service UUID. A null from buildUuid is logged and
     * returned as null, so startAdvertising can give up before anything is sent.
     */
    private AdvertiseData buildAdvertiseData(String mac, String modelId, int unit) {
        UUID uuid = ConvertUtils.buildUuid(mac, modelId, unit);
        if (uuid == null) {
            QNLogUtils.log("QNAdvertiseManager", "buildScanData失败，" +
                    "mac:" + mac + ";" +
                    "modelId:" + modelId + ";" +
                    "unit:" + unit);
            return null;
        }
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//不包含设备名称，mac、modelId和单位由UUID表示
                .addServiceUuid(new ParcelUuid(uuid))//添加UUID
                .setIncludeTxPowerLevel(false)//不包含功率
                .build();
    }

    /**
     * Name and power level are both excluded, so the scan response adds no data beyond what the
     * advertisement already carries.
     */
    private AdvertiseData buildScanResponseData() {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
    }

    /**
     * Returns true as soon as the request is handed to the advertiser. Whether advertising really
     * started is reported later through the callback's onStartSuccess or onStartFailure.
     */
    public boolean startAdvertising(Context context, String mac, String modelId, int unit, AdvertiseCallback callback) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log("QNAdvertiseManager", "发送广播时，蓝牙adapter为null");
            return false;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        // null while Bluetooth is off or when the device cannot advertise
        if (advertiser == null) {
            return false;
        }
        AdvertiseSettings settings = buildSettings();
        AdvertiseData scanResponseData = buildScanResponseData();
        AdvertiseData advertiseData = buildAdvertiseData(mac, modelId, unit);
        // A missing UUID aborts here, after settings are built but before the radio is asked to do
        // anything.
        if (advertiseData == null) {
            QNLogUtils.log("QNAdvertiseManager", "发送广播时，构建扫描数据失败");
            return false;
        }
        advertiser.startAdvertising(settings, advertiseData, scanResponseData, callback);
        return true;
    }

    /**
     * The callback must be the same instance passed to startAdvertising, or the platform will not
     * find the advertisement to stop.
     */
    public boolean stopAdvertising(Context context, AdvertiseCallback callback) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log("QNAdvertiseManager", "停止广播时，蓝牙adapter为null");
            return false;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }
        advertiser.stopAdvertising(callback);
        return true;
    }
}
