/*
 * Runs the connection to a BLE scale as an Android service. It takes the scale and user from the
 * start intent and forwards decoded results to a MeasureController. The GATT manager hands raw
 * characteristic values to a decoder, which is created on each connection according to the scale
 * category and registered with DecoderAdapterManager. The decoder calls back here to write
 * commands, to report state, weight, data and battery, and to ask for fat and BMI levels.
 * onDestroy clears the decoder registrations and the controller, so a later start builds them
 * again.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.ConfigDecoder;
import com.dravanex.scale.decoder.ble.DecoderCallbacks;
import com.dravanex.scale.decoder.ble.DoubleDecoder;
import com.dravanex.scale.level.DefaultLevelCalculator;
import com.dravanex.scale.level.LevelCalculator;
import com.dravanex.scale.level.LevelCalculatorManager;
import com.dravanex.scale.measure.MeasureController;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBleService extends BleProfileService
    implements DecoderCallbacks, ScaleBleManager.ScaleBleCallbacks {

  private BleUser user;
  private BleScale scale;

  private ScaleBleManager bleManager;

  private ConfigDecoder decoder;

  private MeasureController measureController;

  /**
   * 开启蓝牙服务本地服务
   *
   * @param context 上下文
   * @param scale   连接的设备信息
   * @param user    当前用户信息
   * @return 是否启动成功
   */
  public static boolean start(final Context context, BleScale scale, final BleUser user) {
    // Returns true when Android accepted the start request. Any exception is logged and turned
    // into false.
    try {
      Intent intent = new Intent(context, ScaleBleService.class);
      intent.putExtra(DecoderConst.EXTRA_SCALE, scale);
      intent.putExtra(DecoderConst.EXTRA_USER, user);
      return context.startService(intent) != null;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 关闭蓝牙服务本地服务
   *
   * @param context 上下文
   * @return 是否关闭成功
   */
  public static boolean stop(Context context) {
    try {
      return context.stopService(new Intent(context, ScaleBleService.class));
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * One manager instance is created lazily and returned on every later call.
   */
  @Override protected BleManager initializeManager() {
    if (bleManager == null) {
      bleManager = new ScaleBleManager(getApplicationContext());
    }
    return bleManager;
  }

  /**
   * A null intent, such as a system restart, is not handled. If the scale or user is missing, the
   * service stops when no manager exists yet; otherwise it disconnects and keeps the earlier user
   * and scale.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return START_NOT_STICKY;
    }
    BleUser user = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
    BleScale scale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
    if (user == null || scale == null) {
      if (bleManager == null) {
        stopSelf();
      } else {
        bleManager.disconnect();
      }
      return START_NOT_STICKY;
    } else {
      this.user = user;
    }
    this.scale = scale;

    mDeviceAddress = scale.getMac();

    // The controller is built once and only retargeted to the new mac on later starts.
    if (measureController == null) {
      measureController = new MeasureController(mDeviceAddress, this);
    } else {
      measureController.setMac(mDeviceAddress);
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The decoder is rebuilt on every connection. A dual-mode decoder is registered both as the
   * double adapter and as the config adapter.
   */
  @Override public void onDeviceConnected() {
    super.onDeviceConnected();
    // 根据支持的类型初始化数据解析者
    if (scale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
      decoder = new DoubleDecoder(scale, user, this);

      DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoder) decoder);
    } else {
      decoder = new ConfigDecoder(scale, user, this);
    }
    DecoderAdapterManager.getInstance().setConfigAdapter(decoder);
  }

  /**
   * 接收到搜索到的特征数据
   *
   * @param characteristic 特征
   */
  @Override public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    // Values that arrive before onDeviceConnected has created a decoder are dropped.
    if (decoder == null) {
      return;
    }
    QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
    decoder.decode(characteristic);
  }

  /**
   * 握手是holtek的称
   */
  @Override public void setHoltek() {
    holtek = true;
  }

  /**
   * Set during service discovery and read by the decoder through isHoltek.
   */
  private boolean holtek;

  /**
   * The null check on scale covers a service that stopped itself after a start without a user or
   * scale. The controller gets state 0 before it is released.
   */
  @Override public void onDestroy() {
    // 清理解析者
    decoder = null;
    DecoderAdapterManager.getInstance().setConfigAdapter(null);

    // 清理双模; scale is null when the service stopped itself for a start without user or scale
    if (scale != null && scale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
      DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
    }

    // 清理连接者
    if (mConnected) {
      bleManager.disconnect();
    }
    mConnected = false;

    if (measureController != null) {
      measureController.onMeasureStateChange(0);
    }
    mDeviceAddress = null;
    measureController = null;

    QNLogUtils.logAndWrite("秤连接服务onDestroy");
    super.onDestroy();
  }

  /**
   * IBT commands go to the IBT write characteristic only. The BLE and model variants fall back to
   * it when the scale lacks their own characteristic.
   */
  @Override public void onWriteScaleData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));
    bleManager.writeIbtData(bytes);
  }

  @Override public boolean isHoltek() {
    return holtek;
  }

  @Override public void onWriteBleData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));
    bleManager.writeBleData(bytes);
  }

  public void onWriteModelData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(bytes));
    bleManager.writeModelData(bytes);
  }

  /**
   * State changes are ignored while disconnected, so late decoder callbacks do not reach the
   * controller.
   */
  @Override public void onMeasureStateChange(int newStatus) {
    QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newStatus);
    if (!mConnected){
      return;
    }
    if (measureController != null)
      measureController.onMeasureStateChange(newStatus);
  }

  @Override public void onGetRealTimeWeight(double weight, double leftWeight) {
    if (measureController != null)
      measureController.onGetRealTimeWeight(weight, leftWeight);
  }

  @Override public void onGetData(ScaleMeasuredBean measured) {
    if (measureController != null)
      measureController.onGetData(measured);
  }

  @Override public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeans) {
    if (measureController != null)
      measureController.onGetStoreData(scaleMeasuredBeans);
  }

  /**
   * Nothing is sent back when the decoder is gone or generate returns null. A
   * DefaultLevelCalculator is used when no calculator is registered.
   */
  @Override public void onNeedSetFatAndBmiLevel(ScaleMeasuredBean measured) {
    ScaleMeasuredBean result = measured.generate();

    if (decoder != null) {
      BleScaleData scaleData;

      LevelCalculator calculator = LevelCalculatorManager.getInstance().getLevelCalculator();
      if (calculator == null) {
        calculator = new DefaultLevelCalculator();
      }
      if (result != null) {
        scaleData = result.getData();
        decoder.setFatAndBmiLevel(scaleData.getBodyfat(),
            calculator.getFatLevel(scaleData),
            scaleData.getBmi(),
            calculator.getBmiLevel(scaleData));
      }
    }
  }

  /**
   * The result is only logged. A battery value, if one comes back, arrives later through
   * onReceiveData.
   */
  @Override public void readBattery() {
    boolean read = false;
    if (bleManager != null) {
      read = bleManager.readBatteryInfo();
    }
    QNLogUtils.log("ScaleBleService", "readBattery:" + read);
  }

  /**
   * The level is published by local broadcast under BROADCAST_GET_BATTERY_DATA with the
   * EXTRA_BATTERY_DATA extra.
   */
  @Override public void onGetBatteryInfo(int battery) {
    final Intent intent = new Intent(DecoderConst.BROADCAST_GET_BATTERY_DATA);
    intent.putExtra(DecoderConst.EXTRA_BATTERY_DATA, battery);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
