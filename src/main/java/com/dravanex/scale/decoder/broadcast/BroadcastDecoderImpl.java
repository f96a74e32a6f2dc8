/*
 * Decodes advertising packets from broadcast scales and, for dual-mode broadcast scales,
 * advertises the app's chosen unit back to the scale. Each packet of at least 31 bytes updates the
 * version and unit info and checks the configured unit against the unit the scale reports.
 * Unstable packets are sent on as live weight. Stable packets become one measurement per frame
 * number. The advertising flag is shared by the start and stop methods and the advertise callback,
 * and it keeps repeated packets from restarting an advertisement that is already running.
 */
package com.dravanex.scale.decoder.broadcast;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.ScaleDataListener;
import com.dravanex.scale.decoder.unit.UnitConverter;
import com.dravanex.scale.measure.broadcast.AdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

public class BroadcastDecoderImpl extends BaseDecoder {

  private Context context;

  private ScaleInfo scaleInfo;

  /**
   * Frame number of the last stable packet that was reported; it starts at 0.
   */
  private int lastFrameNo;

  public BroadcastDecoderImpl(Context context, BleScale scale, BleUser user,
                              ScaleDataListener listener) {
    super(scale, user, listener);
    this.context = context;
    scaleInfo = new ScaleInfo();
    scaleInfo.setScaleCategory(scale.getScaleCategory());
  }

  /**
   * Packets shorter than 31 bytes are ignored, because fields up to index 30 are read. Byte 20
   * holds flags: bit 0 means stable and bits 1-2 give the unit. For example, 0x05 gives stable
   * with unit (5>>1)&3 = 2 (pound), and 0x01 gives unit 0, which is treated as kilogram (1).
   */
  public void decodeAdvertiseData(byte[] bytes) {

    if (bytes.length < 31) {
      return;
    }

    // 是否稳定
    final boolean stable = (bytes[20] & 0x01) == 0x01;
    // 单位
    int unitType = ((bytes[20] >> 1) & 0x3);
    if (unitType == 0) {
      unitType = BroadcastConst.UNIT_KG_BROADCAST;
    }

    // 设置秤信息
    setScaleInfo(bytes, stable, unitType);

    // 广播秤的单位只能由APP设置，如果设置单位已经和广播秤单位一致，关闭广播
    if (Build.VERSION.SDK_INT >= 21) {
      BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
      if (UnitConverter.toBroadcastUnit(config.getScaleUnit()) == unitType) {
        stopAdvertise();
      } else if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE
          && !advertising) {
        startAdvertise(config.getScaleUnit());
      }
    }

    // 体重数据
    final double weight = convertWeight(
        ConvertUtils.bytes2Int(bytes[22], bytes[21]),
        BroadcastConst.BROADCAST_WEIGHT_RATIO);

    // Only a stable packet carries a finished measurement, with its frame number and impedance. An
    // unstable one sends live weight with a left-foot weight of 0.
    if (stable) {
      // 测量结束
      final int frameNo = ConvertUtils.bytes2Int(bytes[29], bytes[30]);
      // 避免重复的测量结束包
      if (lastFrameNo == frameNo) {
        // The scale repeats its final packet, so a frame number that was already handled is
        // dropped and each measurement is reported once.
        return;
      }
      lastFrameNo = frameNo;
      // 阻抗值
      final int impedance = ConvertUtils.bytes2Int(bytes[24], bytes[23]);

      // 解析数据
      final ScaleMeasuredBean measured = createMeasuredBean(
          createScaleData(weight, System.currentTimeMillis(),
              impedance, 0, false), user);
      // 回调
      listener.onGetData(measured);

      setMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
    } else {
      // 实时体重
      listener.onGetRealTimeWeight(weight, 0);
      setMeasureState(DecoderConst.STATE_REAL_TIME);
    }
  }

  /**
   * Broadcast scales take no commands, so this always reports false.
   */
  @Override public boolean setupLightTime(@IntRange(from = 10, to = 20) int second) {
    return false;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
      super.onStartSuccess(settingsInEffect);
      advertising = true;
      QNLogUtils.log("BroadcastDecoderImpl", "AdvertiseCallback--onStartSuccess");
    }

    // Calling stopAdvertise clears the advertising flag through the stop call, so the next packet
    // with a mismatched unit tries again.
    @Override public void onStartFailure(int errorCode) {
      super.onStartFailure(errorCode);
      stopAdvertise();
      QNLogUtils.logAndWrite("BroadcastDecoderImpl",  "AdvertiseCallback--onStartFailure:" + errorCode);
    }
  };

  /**
   * The unit is stored in the shared scale config first, because decodeAdvertiseData compares each
   * packet's unit against that config. Scales that are not dual-mode broadcast scales keep the
   * config unchanged and get false.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) @Override
  public boolean setupUnit(int unit) {
    if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE) {
      BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
      config.setScaleUnit(unit);
      ScaleConfigManager.getInstance().setScaleConfig(config);

      return startAdvertise(unit);
    }
    return false;
  }

  private boolean advertising;

  /**
   * The old advertisement is stopped first so that the one running carries the new unit. The flag
   * is set from the manager's result and set again in onStartSuccess.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) private boolean startAdvertise(int unit) {
    // A unit change made while advertising stops the old advertisement, so the new unit is sent.
    if (advertising) {
      stopAdvertise();
    }
    int unitType = UnitConverter.toBroadcastUnit(unit);
    String mac = scale.getMac();
    String modelId = scale.getModelId();

    // 开启广播
    advertising = AdvertiseManager.getInstance().startAdvertising(context, mac, modelId,
        unitType, advertiseCallback);

    QNLogUtils.log("BroadcastDecoderImpl", "setupScaleConfig--advertise:" + advertising);

    return advertising;
  }

  /**
   * Returns true when nothing was advertising. If a stop fails, the flag stays true, so a later
   * call retries.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) public boolean stopAdvertise() {
    if (!advertising) {
      QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise时，已经不在发送广播");
      return true;
    }

    boolean stopped = AdvertiseManager.getInstance().stopAdvertising(context, advertiseCallback);
    advertising = !stopped;
    QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise:" + stopped);
    return stopped;
  }

  /**
   * Bytes 25 and 26 give the BLE and scale versions. The stored unit is updated, and the listener
   * told, only while a listener is registered and the packet's unit differs from the stored one,
   * so the listener hears of each unit change once.
   */
  private void setScaleInfo(byte[] bytes, boolean stable, int unitType) {
    // BLE版本
    bleVersion = bytes[25];
    scaleInfo.setBleVersion(bleVersion);
    // 秤版本
    scaleVersion = bytes[26];
    scaleInfo.setScaleVersion(scaleVersion);

    RealScaleInfoListener infoListener =
        RealScaleInfoManager.getInstance().getRealScaleInfoListener();

    boolean isUnitChange = false;
    if (infoListener != null && scaleInfo != null) {
      isUnitChange = scaleInfo.getScaleUnit() != UnitConverter.toScaleUnit(unitType);
    }
    if (isUnitChange) {
      // 单位
      scaleInfo.setScaleUnit(UnitConverter.toScaleUnit(unitType));
      infoListener.onScaleInfo(scaleInfo);
    }
  }
}
