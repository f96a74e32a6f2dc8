/*
 * Constants for broadcast scales: a connection timeout, the weight ratio, advertising data prefix
 * and suffix strings, and the unit codes that broadcast advertising packets carry.
 */
package com.dravanex.scale.constant;

public interface BroadcastConst {

  String MANUFACTURER_DATA_PREFIX = "0201060609";


  /**
   * 广播秤连接发送后，最长建立连接时间： 5 秒
   */
  long TIME_CONNECTED_OUT_MILLS = 5 * 1000;

  /**
   * 广播秤体重比例
   */
  double BROADCAST_WEIGHT_RATIO = 100;

  String ADVERTISE_SCAN_DATA_UUID_PREFIX = "fefe";
  String ADVERTISE_SCAN_DATA_UUID_SUFFIX = "0000000000";

  /**
   * 广播秤单位 千克
   */
  int UNIT_KG_BROADCAST = 1;
  /**
   * 广播秤单位 磅
   */
  int UNIT_LB_BROADCAST = 2;
  /**
   * 广播秤单位 斤
   */
  int UNIT_JIN_BROADCAST = 3;
}
