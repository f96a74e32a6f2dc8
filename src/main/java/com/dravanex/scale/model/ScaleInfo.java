package com.dravanex.scale.model;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;

/**
 * 秤信息
 */
public class ScaleInfo {
    /**
     * Defaults used until the scale reports otherwise: the default BLE category and kilograms.
     */
    private int scaleCategory = ScaleType.SCALE_BLE_DEFAULT;//秤分类
    private int bleVersion;//蓝牙版本号
    private int scaleVersion;//设备号
    private int scaleUnit = BleConst.UNIT_KG;//单位

    /**
     * 获取秤分类
     */
    public int getScaleCategory() {
        return scaleCategory;
    }

    /**
     * 设置秤分类
     */
    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    /**
     * 获取蓝牙版本号
     */
    public int getBleVersion() {
        return bleVersion;
    }

    /**
     * 设置蓝牙版本号
     */
    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    /**
     * 获取设备号
     */
    public int getScaleVersion() {
        return scaleVersion;
    }

    /**
     * 设置设备号
     */
    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    /**
     * 获取单位
     */
    public int getScaleUnit() {
        return scaleUnit;
    }

    /**
     * 设置单位
     */
    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
