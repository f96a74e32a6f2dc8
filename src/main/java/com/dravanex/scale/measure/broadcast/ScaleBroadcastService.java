/*
 * Runs one measurement session for a scale that sends its readings in BLE advertisements instead
 * of over a connection. onStartCommand stores the scale and user from the Intent, requests a
 * shared BLE scan, and creates or updates a MeasureController and a BroadcastDecoderImpl. Scan
 * events come back as local broadcasts to scanReceiver. A sighting of this scale's mac marks the
 * session connected and feeds the advertisement bytes to the decoder, which reports back through
 * the ScaleDataListener methods that forward to the controller. A main-thread timeout ends the
 * service when advertisements with data stop arriving, and onDestroy undoes every registration.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.ScaleDataListener;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.measure.MeasureController;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBroadcastService extends Service implements ScaleDataListener {
    private MeasureController measureController;
    private BroadcastDecoderImpl decoderAdapter;
    /**
     * Set on the first sighting of this scale and cleared in onDestroy. It gates
     * onMeasureStateChange, so no state reaches the controller before the scale has been seen.
     */
    private boolean connected;
    private BleUser user;
    private BleScale scale;
    private String mac;
    /**
     * Runs both the delayed scan start and the timeout on the main thread. onDestroy clears every
     * pending message on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can cancel exactly this timeout before it is
     * re-armed.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    public ScaleBroadcastService() {
    }

    /**
     * Scale and user are passed as Parcelable extras. Returns false when startService returns null
     * or throws.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra(DecoderConst.EXTRA_SCALE, scale);
        intent.putExtra(DecoderConst.EXTRA_USER, user);
        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns true only if a running service was actually asked to stop.
     */
    public static boolean stop(Context context) {
        return context.stopService(new Intent(context, ScaleBroadcastService.class));
    }

    /**
     * The receiver is registered once per service instance here, not in onStartCommand, so
     * repeated starts never register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, filter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return of super.onStartCommand is sticky, so the system may restart the
        // service with a null intent. That case is answered here without doing any work.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BleUser user = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        BleScale scale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
        if (user == null || scale == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        this.user = user;
        this.scale = scale;

        mac = scale.getMac();
        //开启蓝牙扫描
        startBleScan();
        // A repeated start reuses the existing controller and decoder and only swaps in the new
        // mac, scale and user.
        if (measureController == null) {
            measureController = new MeasureController(mac, this);
        } else {
            measureController.setMac(mac);
        }
        if (decoderAdapter == null) {
            decoderAdapter = new BroadcastDecoderImpl(this, scale, user, this);
        } else {
            decoderAdapter.setScale(scale);
            decoderAdapter.setUser(user);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives BleScanService events for the BROADCAST_SCAN_ID request, filtered to the four
     * actions registered in onCreate.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    //开始扫描
                    onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                    // Arms the timeout. If this scale never advertises data, the service stops
                    // once TIME_CONNECTED_OUT_MILLS have passed.
                    handler.postDelayed(timeoutTask, BroadcastConst.TIME_CONNECTED_OUT_MILLS);
                    break;
                case "action_stop_scan":
                    //停止扫描
                    if (!connected) {
                        //广播秤没有在测量状态，不用判断停止扫描
                        return;
                    }
                    onDeviceDisconnected();
                    break;
                case "action_scan_fail":
                    int scanFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is also the default when the extra is absent, so such events are ignored.
                    // Any other type goes to onError, which ends the service.
                    if (scanFailType == 0) {
                        //未预知问题
                        return;
                    }
                    onError("扫描广播秤失败", scanFailType);
                    break;
                case "action_device_appear":
                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) {
                        return;
                    }
                    // Without a stored mac no sighting could ever match, so the session is ended
                    // rather than left running until the timeout.
                    if (scale == null || TextUtils.isEmpty(scale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        stopSelf();
                        return;
                    }
                    // Other devices neither mark the session connected nor refresh the timeout.
                    if (!scanResult.getMac().equals(scale.getMac())) {
                        return;
                    }
                    // Runs on every matching sighting, even one without record bytes. Only the
                    // first sighting reports state 1.
                    onDeviceConnected();
                    byte[] scanRecordBytes = scanResult.getScanRecord().getBytes();
                    if (scanRecordBytes != null && scanRecordBytes.length > 0) {
                        //如果有scan_record，则解析数据
                        handler.removeCallbacks(timeoutTask);
                        handler.postDelayed(timeoutTask, BroadcastConst.TIME_CONNECTED_OUT_MILLS);
                        decoderAdapter.decodeAdvertiseData(scanRecordBytes);
                    }
                    break;
            }
        }
    };

    /**
     * If the scan service is not running yet, it is started and the scan request waits 200 ms for
     * it. Otherwise the request is posted with no delay.
     */
    private void startBleScan() {
        long delayTime = 0;
        if (!ServiceUtils.isServiceRunning(this, BleScanService.class.getName())) {
            delayTime = 200;
            BleScanService.start(this);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(ScaleBroadcastService.this, scanReceiver, "BROADCAST_SCAN_ID");
            }
        }, delayTime);
    }

    private void stopBleScan() {
        BleScanService.stopScan(this, scanReceiver, "BROADCAST_SCAN_ID");
    }

    /**
     * Order matters here. The scan stops first so no more events arrive. State 0 is sent while
     * connected is still true, because the gate in onMeasureStateChange would drop it afterwards.
     */
    @Override
    public void onDestroy() {
        stopBleScan();
        // also drops a scan start still pending from startBleScan
        handler.removeCallbacksAndMessages(null);
        onMeasureStateChange(0);
        connected = false;
        //设置测量报告的转换适配器为null
        DecoderAdapterManager.getInstance().setConfigAdapter(null);
        measureController = null;
        if (decoderAdapter != null) {
            // stopAdvertise uses the LE advertiser, which exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                decoderAdapter.stopAdvertise();
            }

            decoderAdapter = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
        super.onDestroy();
    }

    private static final String TAG = "ScaleBroadcastService";

    /**
     * Drops every state change until the scale has been sighted, including the start-measure state
     * sent on action_start_scan.
     */
    @Override
    public void onMeasureStateChange(int state) {
        if (!connected) {
            //未连接
            return;
        }
        if (measureController != null) {
            measureController.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double leftWeight) {
        if (measureController != null) {
            measureController.onGetRealTimeWeight(weight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean measuredBean) {
        if (measureController != null) {
            measureController.onGetData(measuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> measuredBeans) {
        if (measureController != null) {
            measureController.onGetStoreData(measuredBeans);
        }
    }

    /**
     * 扫描到当前广播秤时
     */
    public void onDeviceConnected() {
        // Captured before connected is set, so state 1 is reported only once per session. The
        // global adapter is still re-set on every sighting.
        boolean firstSighting = !connected;
        connected = true;
        if (firstSighting) {
            onMeasureStateChange(1);
        }
        //设置测量报告的转换适配器
        DecoderAdapterManager.getInstance().setConfigAdapter(decoderAdapter);
    }

    /**
     * 停止扫描并结束服务
     */
    public void onDeviceDisconnected() {
        // Stops the scan and cancels the timeout before stopSelf, so no late event or timeout
        // fires while the service is being torn down.
        stopBleScan();
        handler.removeCallbacks(timeoutTask);
        onMeasureStateChange(0);
        stopSelf();
    }

    /**
     * The controller hears about the error before the service stops. onDestroy then runs the usual
     * cleanup.
     */
    public void onError(String message, int code) {
        if (measureController != null) {
            measureController.onError(message, code);
        }
        stopSelf();
    }
}
