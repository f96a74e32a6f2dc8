package com.dravanex.scale.level;

import com.dravanex.scale.model.BleScaleData;

/**
 * Levels counted from 0, one up for each cut-off reached:
 * BMI by the WHO cut-offs 18.5, 25 and 30 (underweight, normal, overweight, obese);
 * body fat by the American Council on Exercise categories (essential, athletes, fitness,
 * average, obese), from 6, 14, 18 and 25 % for men and 14, 21, 25 and 32 % for women.
 */
public class DefaultLevelCalculator implements LevelCalculator {

  private static final double[] BMI_CUT_OFFS = {18.5, 25, 30};
  private static final double[] MALE_FAT_CUT_OFFS = {6, 14, 18, 25};
  private static final double[] FEMALE_FAT_CUT_OFFS = {14, 21, 25, 32};

  @Override public int getFatLevel(BleScaleData data) {
    // Gender 1 takes the men's cut-offs, and any other value takes the women's.
    return level(data.getBodyfat(), data.getGender() == 1 ? MALE_FAT_CUT_OFFS : FEMALE_FAT_CUT_OFFS);
  }

  @Override public int getBmiLevel(BleScaleData data) {
    return level(data.getBmi(), BMI_CUT_OFFS);
  }

  /**
   * The level is the number of cut-offs reached, from 0 to cutOffs.length. A value equal to a
   * cut-off is counted as reaching it. For example, BMI 22.5 gives 1, and a man's body fat of 17.2
   * gives 2.
   */
  private static int level(double value, double[] cutOffs) {
    int level = 0;
    while (level < cutOffs.length && value >= cutOffs[level]) {
      level++;
    }
    return level;
  }
}
