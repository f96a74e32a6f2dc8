/*
 * Process-wide singleton with two independent decoder slots, a BaseDecoder and a DoubleDecoder;
 * setting one leaves the other as it is.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.ble.DoubleDecoder;

/**
 * 当前测量的解析者：APP通过它设置单位、亮屏时间和双模秤的WiFi
 */

public class DecoderAdapterManager {
  private DecoderAdapterManager() {
  }

  private static class SingletonHolder {
    /**
     * Built when getInstance first loads the holder class; class initialization makes this happen
     * once, even across threads.
     */
    private static DecoderAdapterManager instance = new DecoderAdapterManager();
  }

  public static DecoderAdapterManager getInstance() {
    return DecoderAdapterManager.SingletonHolder.instance;
  }

  public void setConfigAdapter(BaseDecoder adapter) {
    // Replaces the previous decoder; null clears it.
    configAdapter = adapter;
  }

  /**
   * The live decoder, or null when no scale is being measured.
   */
  public BaseDecoder getConfigAdapter() {
    return configAdapter;
  }

  public void setDoubleDecoderAdapter(DoubleDecoder adapter) {
    doubleDecoderAdapter = adapter;
  }

  public DoubleDecoder getDoubleDecoderAdapter() {
    return doubleDecoderAdapter;
  }

  private BaseDecoder configAdapter;

  private DoubleDecoder doubleDecoderAdapter;
}
