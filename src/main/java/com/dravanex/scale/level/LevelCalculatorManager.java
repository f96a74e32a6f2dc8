/*
 * Holds one process-wide LevelCalculator in a lazily created holder singleton. The field stays
 * null until setLevelCalculator is called, the getter returns whatever was last set, and setting
 * null clears a registered calculator.
 */
package com.dravanex.scale.level;

/**
 * 等级计算的注册，未注册时使用{@link DefaultLevelCalculator}
 */

public class LevelCalculatorManager {
  private LevelCalculatorManager() {
  }

  private static class SingletonHolder {
    private static LevelCalculatorManager instance = new LevelCalculatorManager();
  }

  public static LevelCalculatorManager getInstance() {
    return LevelCalculatorManager.SingletonHolder.instance;
  }

  public void setLevelCalculator(LevelCalculator calculator) {
    levelCalculator = calculator;
  }

  public LevelCalculator getLevelCalculator() {
    return levelCalculator;
  }

  private LevelCalculator levelCalculator;
}
