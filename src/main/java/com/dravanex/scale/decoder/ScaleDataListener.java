package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 解析者的测量回调
 */

public interface ScaleDataListener {

  /**
   * 测量状态改变
   */
  void onMeasureStateChange(int state);

  /**
   * 实时体重
   */
  void onGetRealTimeWeight(double weight, double leftWeight);

  /**
   * 测量完成的数据
   */
  void onGetData(ScaleMeasuredBean measured);

  /**
   * 秤上存储的数据，一次全部给出
   */
  void onGetStoreData(List<ScaleMeasuredBean> measuredBeans);
}
