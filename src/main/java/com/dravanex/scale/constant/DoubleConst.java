package com.dravanex.scale.constant;

/**
 *  双模秤相关常量
 */

public interface DoubleConst {

  /** WIFI名不符合规则 */
  int STATE_WIFI_NAME_ERROR = 201;
  /** WIFI密码不符合规则 */
  int STATE_WIFI_SECRET_ERROR = 202;
  /** 设置WiFi失败 */
  int STATE_SET_WIFI_FAIL = 21;
  /** 设置WiFi成功 */
  int STATE_SET_WIFI_SUC = 22;
  /** wifi信息读取失败 */
  int STATE_WIFI_DATA_FAIL = 23;
}
