/*
 * DefaultLevelCalculator implements it, counting each level up from 0 per cut-off reached.
 */
package com.dravanex.scale.level;

import com.dravanex.scale.model.BleScaleData;

/**
 * 体脂率和BMI的等级，发给秤显示；APP可以通过{@link LevelCalculatorManager}注册自己的
 */

public interface LevelCalculator {

  int getFatLevel(BleScaleData data);

  int getBmiLevel(BleScaleData data);
}
