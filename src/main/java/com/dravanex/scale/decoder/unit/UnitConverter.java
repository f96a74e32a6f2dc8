/*
 * Maps the app's units (BleConst) to the broadcast scale's unit codes (BroadcastConst) and back.
 * Only lb and jin have their own case, so every other value, kg or unknown, maps to kg in both
 * directions.
 */
package com.dravanex.scale.decoder.unit;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.BroadcastConst;

/**
 * APP单位与广播秤单位的转换，不认识的单位按千克
 */
public class UnitConverter {
  private UnitConverter() {
  }

  public static int toBroadcastUnit(int scaleUnit) {
    switch (scaleUnit) {
      case BleConst.UNIT_LB:
        return BroadcastConst.UNIT_LB_BROADCAST;
      case BleConst.UNIT_JIN:
        return BroadcastConst.UNIT_JIN_BROADCAST;
      default:
        return BroadcastConst.UNIT_KG_BROADCAST;
    }
  }

  public static int toScaleUnit(int broadcastUnit) {
    switch (broadcastUnit) {
      case BroadcastConst.UNIT_LB_BROADCAST:
        return BleConst.UNIT_LB;
      case BroadcastConst.UNIT_JIN_BROADCAST:
        return BleConst.UNIT_JIN;
      default:
        return BleConst.UNIT_KG;
    }
  }
}
