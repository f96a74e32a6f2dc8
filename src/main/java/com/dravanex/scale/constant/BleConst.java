/*
 * Constants for the scale GATT services and characteristics, all 16-bit values written in the
 * Bluetooth base UUID form, plus the unit codes the app passes to setupUnit.
 */
package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * 蓝牙秤的服务、特征和单位
 */

public interface BleConst {

  /**
   * IBT服务：测量数据读取与命令写入
   */
  UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_WRITE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");

  /**
   * holtek秤的IBT服务，只有读写一对特征
   */
  UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
  UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

  /**
   * 广播名：Generic Access服务的设备名
   */
  UUID UUID_IBT_NAME_SERVICES = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
  /**
   * The standard Device Name characteristic of that service, whose value is a UTF-8 string.
   */
  UUID UUID_IBT_NAME_READ = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

  /**
   * 标准电池服务与电量特征
   */
  UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  /**
   * The standard Battery Level characteristic, whose value is a single byte from 0 to 100 percent.
   */
  UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  /**
   * APP单位 千克
   */
  int UNIT_KG = 1;
  /**
   * APP单位 磅
   */
  int UNIT_LB = 2;
  /**
   * APP单位 斤
   */
  int UNIT_JIN = 3;
}
