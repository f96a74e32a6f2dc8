package com.dravanex.scale.constant;

/**
 * 称接口
 */

public interface DecoderConst {

  /**
   * 2000-01-01 00:00 (UTC+8) in seconds since the epoch; the scale counts its time from it.
   */
  long BASE_TIME_2000_YEAR_SECONDS = 946656000;

  /**
   * 延迟{@link #DELAY_PREPARE_MEASURE_FAT}毫秒后，开始计算测量脂肪数据
   */
  long DELAY_PREPARE_MEASURE_FAT = 1500;

  /**
   * 计算脂肪的总时间
   */
  long MEASURE_FAT_CAST_TIME = 4500;

  /**
   * 秤支持的最大称量，当超过这个重量，即使满足条件，但也不当作测量数据返回
   */
  double MAX_WEIGHT = 250;


  /**
   * 默认精度
   */
  double DEFAULT_DIVISION = 10;

  // 连接的设备信息
  String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";
  // 当前用户信息
  String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

  /**
   * 实时体重Broadcast Action: 时重广播.
   */
  String BROADCAST_GET_REAL_TIME_WEIGHT =
      "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
  // 实时体重
  String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
  // 左脚实时体重
  String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";

  /**
   * 测量数据Broadcast Action
   */
  String BROADCAST_GET_REAL_TIME_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
  // 测量数据
  String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

  /**
   * 存储数据 {@link #BROADCAST_GET_STORE_DATA}
   */
  String BROADCAST_GET_STORE_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
  /**
   * Extra key for the list carried by BROADCAST_GET_STORE_DATA.
   */
  String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";


  /**
   * 电池电量 {@link #BROADCAST_GET_BATTERY_DATA}
   */
  String BROADCAST_GET_BATTERY_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
  /**
   * Extra key for the int carried by BROADCAST_GET_BATTERY_DATA; NONE_BATTERY_VALUE means
   * unavailable.
   */
  String EXTRA_BATTERY_DATA =
      "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

  /**
   * 测量状态 Broadcast Action, with the state and the scale's mac
   */
  String BROADCAST_MEASURE_STATE =
      "com.dravanex.scale.constant.BROADCAST_MEASURE_STATE";
  // 测量状态
  String EXTRA_MEASURE_STATE = "com.dravanex.scale.constant.EXTRA_MEASURE_STATE";
  // 秤的mac
  String EXTRA_MAC = "com.dravanex.scale.constant.EXTRA_MAC";

  /**
   * 错误 Broadcast Action, with the message and the code
   */
  String BROADCAST_ERROR = "com.dravanex.scale.constant.BROADCAST_ERROR";
  String EXTRA_ERROR_MESSAGE = "com.dravanex.scale.constant.EXTRA_ERROR_MESSAGE";
  String EXTRA_ERROR_CODE = "com.dravanex.scale.constant.EXTRA_ERROR_CODE";

  /**
   * 准备测量（计算{@link #DELAY_PREPARE_MEASURE_FAT}ms）
   */
  int STATE_START_MEASURE = 5;
  /**
   * 实时数据
   */
  int STATE_REAL_TIME = 6;
  /**
   * 计算脂肪 {@link #DELAY_PREPARE_MEASURE_FAT}ms结束
   */
  int STATE_BODYFAT = 7;
  /**
   * 心率回调 {@link #STATE_HEART_RATE}
   */
  int STATE_HEART_RATE = 8;
  /**
   * 数据测量完成 {@link #STATE_MEASURE_COMPLETED}
   */
  int STATE_MEASURE_COMPLETED = 9;

  // 默认无法获取电量
  int NONE_BATTERY_VALUE = -1;

}
