/*
 * Holds one process-wide ResistanceAdjust adapter: getInstance returns the single manager, which
 * keeps whatever setResistanceAdapter last received and hands it out through getAdjustAdapter.
 */
package com.dravanex.scale.config;

/**
 * 配置指导类
 */

public class ResistanceAdjustManager {
  private ResistanceAdjustManager() {
  }

  /**
   * The holder is initialized on the first getInstance call, so the manager is built once, at that
   * point; getAdjustAdapter returns null until an adapter is set.
   */
  private static class SingletonHolder {
    private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
  }

  public static ResistanceAdjustManager getInstance() {
    return ResistanceAdjustManager.SingletonHolder.instance;
  }

  public void setResistanceAdapter(ResistanceAdjust adapter) {
    resistanceAdapter = adapter;
  }

  public ResistanceAdjust getAdjustAdapter() {
    return resistanceAdapter;
  }

  private ResistanceAdjust resistanceAdapter;
}
