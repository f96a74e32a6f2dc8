/*
 * Process-wide singleton holding the current BleScaleConfig, which is created with its defaults on
 * the first read when none is set.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * 秤的配置，未设置时单位为千克
 */

public class ScaleConfigManager {
  private ScaleConfigManager() {
  }

  private static class SingletonHolder {
    private static ScaleConfigManager instance = new ScaleConfigManager();
  }

  public static ScaleConfigManager getInstance() {
    return ScaleConfigManager.SingletonHolder.instance;
  }

  /**
   * Never null; setting null brings back the default configuration.
   */
  public BleScaleConfig getScaleConfig() {
    if (scaleConfig == null) {
      scaleConfig = new BleScaleConfig();
    }
    return scaleConfig;
  }

  public void setScaleConfig(BleScaleConfig config) {
    // Keeps the caller's object itself, so later changes the caller makes to it are seen by every
    // reader.
    scaleConfig = config;
  }

  private BleScaleConfig scaleConfig;
}
