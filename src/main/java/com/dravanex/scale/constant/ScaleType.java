package com.dravanex.scale.constant;

/**
 * 秤类型
 */

public interface ScaleType {

  /**
   * 秤公司错误
   */
  int SCALE_ERROR_COMPANY = -1;

  /**
   * 蓝牙默认秤
   */
  int SCALE_BLE_DEFAULT = 100;

  /**
   * 蓝牙双模秤
   */
  int SCALE_BLE_DOUBLE = 110;

  /**
   * 广播单模秤
   */
  int SCALE_BROADCAST_SINGLE = 120;

  /**
   * 广播双模秤
   */
  int SCALE_BROADCAST_DOUBLE = 121;
}
