/*
 * Process-wide singleton holding at most one RealScaleInfoListener; setting one replaces the
 * previous listener, and the getter returns null until one is set.
 */
package com.dravanex.scale.config;

/**
 * 秤信息回调的注册
 */

public class RealScaleInfoManager {
  private RealScaleInfoManager() {
  }

  private static class SingletonHolder {
    private static RealScaleInfoManager instance = new RealScaleInfoManager();
  }

  public static RealScaleInfoManager getInstance() {
    return RealScaleInfoManager.SingletonHolder.instance;
  }

  public void setRealScaleInfoListener(RealScaleInfoListener listener) {
    realScaleInfoListener = listener;
  }

  public RealScaleInfoListener getRealScaleInfoListener() {
    return realScaleInfoListener;
  }

  private RealScaleInfoListener realScaleInfoListener;
}
