package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 阻抗调整接口，由APP实现并通过{@link ResistanceAdjustManager}注册
 */

public interface ResistanceAdjust {

  /**
   * Returns the bean to compute the results from, adjusted as the app sees fit.
   */
  ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean);
}
