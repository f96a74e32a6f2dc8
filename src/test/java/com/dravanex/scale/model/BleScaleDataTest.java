/*
 * Checks BleUser's age and the BMI and body fat that BleScaleData.init computes from a user's
 * gender, height and birthday plus the weight and resistance set before it.
 */
package com.dravanex.scale.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScaleDataTest {

  /**
   * No birthday gives 0. Age 1 rises to 3, 90 falls to 80, and a birthday one day short of 30
   * years gives 29, so part years are dropped.
   */
  @Test public void ageIsWholeYearsClampedTo3To80() {
    BleUser user = new BleUser();
    assertEquals(0, user.calcAge());
    user.setBirthday(user.getDataByAge(1));
    assertEquals(3, user.calcAge());
    user.setBirthday(user.getDataByAge(90));
    assertEquals(80, user.calcAge());
    Calendar birthday = Calendar.getInstance();
    birthday.add(Calendar.YEAR, -30);
    birthday.add(Calendar.DATE, 1);
    user.setBirthday(birthday.getTime());
    assertEquals(29, user.calcAge());
  }

  /**
   * Resistance above 0 picks the resistance method, else BMI; the 30-year birthday feeds the age
   * term.
   */
  private static BleScaleData init(int gender, int height, double weight, int resistance) {
    BleUser user = new BleUser();
    user.setGender(gender);
    user.setHeight(height);
    user.setBirthday(user.getDataByAge(30));
    BleScaleData data = new BleScaleData();
    data.setWeight(weight);
    data.setResistance(resistance);
    data.init(resistance > 0 ? BleScaleData.METHOD_RESISTANCE : BleScaleData.METHOD_BMI, user);
    return data;
  }

  @Test public void bodyFatByGenderFromResistanceElseFromBmi() {
    // woman, 55 kg, 160 cm, 550 Ω: fat-free mass -9.53 + 0.69·160²/550 + 0.17·55 + 0.02·550
    BleScaleData woman = init(0, 160, 55, 550);
    // 55 / 1.6² = 21.48, which rounds to 21.5.
    assertEquals(21.5, woman.getBmi(), 0);
    // Fat-free mass is -9.53 + 32.12 + 9.35 + 11 = 42.94 kg, so fat is (55 - 42.94) / 55 = 21.9 %.
    assertEquals(21.9, woman.getBodyfat(), 0);
    // Deurenberg: 1.2·BMI + 0.23·30 - 10.8·sex - 5.4
    assertEquals(27.3, init(0, 160, 55, 0).getBodyfat(), 0);
    // Man, sex 1: BMI 65 / 1.7² = 22.49, so 26.99 + 6.9 - 10.8 - 5.4 = 17.69, which rounds to
    // 17.7.
    assertEquals(17.7, init(1, 170, 65, 0).getBodyfat(), 0);
  }
}
