/*
 * Unit kept by ScaleConfigManager, kilograms until set; ConfigDecoder sends it in the handshake.
 */
package com.dravanex.scale.model;

import com.dravanex.scale.constant.BleConst;

/**
 * 秤的配置
 */
public class BleScaleConfig {
    private int scaleUnit = BleConst.UNIT_KG;//单位

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
