package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.ScaleDataListener;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 蓝牙秤解析者的回调：测量数据，以及发给秤的数据
 */

public interface DecoderCallbacks extends ScaleDataListener {

  /**
   * 通过IBT写入特征发给秤
   */
  void onWriteScaleData(byte[] bytes);

  /**
   * 通过BLE写入特征发给秤
   */
  void onWriteBleData(byte[] bytes);

  /**
   * 是否holtek的秤，它的体重精度为100
   */
  boolean isHoltek();

  /**
   * 测量完成，需要把体脂率和BMI的等级发给秤
   */
  void onNeedSetFatAndBmiLevel(ScaleMeasuredBean measured);

  /**
   * 读取电量
   */
  void readBattery();

  /**
   * 电量百分比
   */
  void onGetBatteryInfo(int battery);
}
