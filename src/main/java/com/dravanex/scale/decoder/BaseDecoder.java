/*
 * Base for scale decoders: it keeps the scale, user and listener given at construction, leaves
 * unit and screen-time settings to subclasses, and gives them helpers to scale raw weights, build
 * measurement records and report each change of state once.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 解析者的基类：秤、用户、回调和测量状态
 */

public abstract class BaseDecoder {

  protected BleScale scale;

  protected BleUser user;

  protected ScaleDataListener listener;

  protected int bleVersion;//蓝牙版本号

  protected int scaleVersion;//秤版本号

  /**
   * Starts at 0, so a first setMeasureState(0) is not reported.
   */
  private int measureState;

  public BaseDecoder(BleScale scale, BleUser user, ScaleDataListener listener) {
    this.scale = scale;
    this.user = user;
    this.listener = listener;
  }

  public void setScale(BleScale scale) {
    this.scale = scale;
  }

  public void setUser(BleUser user) {
    this.user = user;
  }

  /**
   * 设置单位
   *
   * @return 是否发送给了秤
   */
  public abstract boolean setupUnit(int unit);

  /**
   * 设置亮屏时间
   *
   * @return 是否发送给了秤
   */
  public abstract boolean setupLightTime(int second);

  /**
   * Floating-point division: raw 7140 with ratio 100 gives 71.4, while a zero ratio gives
   * Infinity, or NaN for raw 0, rather than an exception.
   */
  protected double convertWeight(int raw, double ratio) {
    return raw / ratio;
  }

  /**
   * The body-fat method follows the data: bioimpedance with a resistance, else from the BMI.
   */
  protected BleScaleData createScaleData(double weight, long time, int resistance, int heartRate,
      boolean storedRecord) {
    BleScaleData data = new BleScaleData();
    data.setWeight(weight);
    data.setTime(time);
    data.setResistance(resistance);
    data.setHeartRate(heartRate);
    data.setStoredData(storedRecord);
    // A resistance of 520 selects METHOD_RESISTANCE; 0 or below selects METHOD_BMI.
    data.setMethod(resistance > 0 ? BleScaleData.METHOD_RESISTANCE : BleScaleData.METHOD_BMI);
    return data;
  }

  protected ScaleMeasuredBean createMeasuredBean(BleScaleData data, BleUser user) {
    ScaleMeasuredBean bean = new ScaleMeasuredBean();
    bean.setData(data);
    bean.setUser(user);
    return bean;
  }

  /**
   * Tells the listener only when the state is another than the last one.
   */
  protected void setMeasureState(int state) {
    // States 1, 1, 2 in a row reach the listener as 1, then 2.
    if (state == measureState) {
      return;
    }
    measureState = state;
    // The listener must be non-null by the first change of state.
    listener.onMeasureStateChange(state);
  }
}
