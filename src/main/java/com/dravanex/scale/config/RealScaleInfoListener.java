/*
 * Callback handed one ScaleInfo, registered through RealScaleInfoManager.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * 秤信息回调
 */

public interface RealScaleInfoListener {

  void onScaleInfo(ScaleInfo scaleInfo);
}
