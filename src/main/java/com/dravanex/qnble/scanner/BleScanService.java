/*
 * Shares one BLE scan among callers through a set of caller ids: the first id starts the scan and
 * removing the last one stops it. Requests arrive as start commands carrying an id and an on/off
 * flag, and the scanner field is non-null exactly while a scan runs, so repeated starts and stops
 * do nothing. Each advertisement is wrapped in this package's own ScanResult and sent by local
 * broadcast, as are scan start, stop and failure.
 */
package com.dravanex.qnble.scanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for BLE advertisements while any caller wants a scan, and tells the callers by local
 * broadcast: {@code action_start_scan}, {@code action_stop_scan}, {@code action_scan_fail} with
 * {@code extra_scan_fail_type} (the scanner's error code), and {@code action_device_appear} with
 * {@code extra_device_appear} (a {@link ScanResult}) for each advertisement.
 */
public class BleScanService extends Service {
    private static final String TAG = "BleScanService";
    private static final String EXTRA_SCAN_ID = "extra_scan_id";
    private static final String EXTRA_SCAN_ON = "extra_scan_on";

    /**
     * Ids of the callers that want a scan; the scan runs while there is one.
     */
    private final Set<String> scanIds = new HashSet<>();
    /**
     * Non-null only between a successful startScan and a stop or failure, and used as the scanning
     * flag.
     */
    private BluetoothLeScanner scanner;

    /**
     * With no id, the start command changes nothing; it only brings the service up.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, BleScanService.class));
    }

    public static void startScan(Context context, BroadcastReceiver receiver, String id) {
        context.startService(new Intent(context, BleScanService.class)
                .putExtra(EXTRA_SCAN_ID, id)
                .putExtra(EXTRA_SCAN_ON, true));
    }

    /**
     * Ends the caller's scan; its receiver is unregistered, so it hears nothing more of it.
     */
    public static void stopScan(Context context, BroadcastReceiver receiver, String id) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.startService(new Intent(context, BleScanService.class)
                .putExtra(EXTRA_SCAN_ID, id)
                .putExtra(EXTRA_SCAN_ON, false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an id, is ignored.
        String id = intent == null ? null : intent.getStringExtra(EXTRA_SCAN_ID);
        if (id != null) {
            if (intent.getBooleanExtra(EXTRA_SCAN_ON, false)) {
                // A set, so the same id started twice counts once and a single stop removes it.
                scanIds.add(id);
                startScanning();
            } else if (scanIds.remove(id) && scanIds.isEmpty()) {
                stopScanning();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ids are dropped too, so destruction ends the scan whoever still wanted it.
        scanIds.clear();
        stopScanning();
        super.onDestroy();
    }

    private void startScanning() {
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(this);
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            // A missing adapter or scanner is reported as an internal-error failure; the id stays
            // recorded and scanner stays null, so the next start request tries again.
            onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Null filters let every advertisement through.
        leScanner.startScan(null, settings, scanCallback);
        scanner = leScanner;
        send(new Intent("action_start_scan"));
    }

    private void stopScanning() {
        if (scanner == null) {
            return;
        }
        scanner.stopScan(scanCallback);
        scanner = null;
        send(new Intent("action_stop_scan"));
    }

    private void onScanFailed(int errorCode) {
        QNLogUtils.logAndWrite(TAG, "scan failed: " + errorCode);
        // Clearing scanner lets a later start retry, and turns a following stopScanning into a
        // no-op, so no stop action is sent after a failure.
        scanner = null;
        send(new Intent("action_scan_fail").putExtra("extra_scan_fail_type", errorCode));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // A result without a scan record is sent with null bytes.
            byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            send(new Intent("action_device_appear").putExtra("extra_device_appear",
                    new ScanResult(result.getDevice().getAddress(), bytes)));
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleScanService.this.onScanFailed(errorCode);
        }
    };
}
