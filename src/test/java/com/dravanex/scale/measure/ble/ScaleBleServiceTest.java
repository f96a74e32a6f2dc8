/*
 * Drives ScaleBleService end to end under Robolectric. Each test builds a StandInBleScale for MAC,
 * starts the service, runs the ServiceHost, then checks the frames the scale received and the
 * broadcasts Broadcasts recorded. Frames use ConfigDecoder's layout and are built with
 * StandInBleScale.frame. tearDown clears each singleton a test may set, so listeners, adapters,
 * calculators or a saved unit do not leak into the next test.
 */
package com.dravanex.scale.measure.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandInBleScale.frame;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.Broadcasts;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.level.LevelCalculator;
import com.dravanex.scale.level.LevelCalculatorManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandInBleScale;

@RunWith(RobolectricTestRunner.class)
public class ScaleBleServiceTest {
  private static final String MAC = "C4:7C:8D:6A:00:01";

  private final Context context = RuntimeEnvironment.getApplication();
  private final ServiceHost host = new ServiceHost();
  private final Broadcasts broadcasts = new Broadcasts(context);

  @After public void tearDown() {
    host.shutdown();
    broadcasts.unregister();
    RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
    ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
    LevelCalculatorManager.getInstance().setLevelCalculator(null);
    // setupUnit saves its unit into ScaleConfigManager, so that config is cleared between tests.
    ScaleConfigManager.getInstance().setScaleConfig(null);
  }

  /** 170 cm, 30 years old, male. */
  public static BleUser user() {
    BleUser user = new BleUser();
    user.setHeight(170);
    user.setGender(1);
    // Age enters only the BMI-based body fat formula; the measuring tests send a resistance, so
    // their body fat does not depend on it.
    user.setBirthday(user.getDataByAge(30));
    return user;
  }

  /**
   * Creates the scale before the service starts, then runs the host, so the 0x12 handshake is done
   * on return; tests read its 0x13 and 0x20 frames right afterwards.
   */
  private StandInBleScale connect(int category, boolean holtek) {
    StandInBleScale scale = new StandInBleScale(MAC, holtek);
    BleScale bleScale = new BleScale();
    bleScale.setMac(MAC);
    bleScale.setModelId("0031");
    bleScale.setScaleCategory(category);
    assertTrue(ScaleBleService.start(context, bleScale, user()));
    host.run();
    return scale;
  }

  private List<Double> realTimeWeights() {
    List<Double> weights = new ArrayList<>();
    for (Intent intent : broadcasts.of(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT)) {
      weights.add(intent.getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0));
    }
    return weights;
  }

  private List<BleScaleData> measured() {
    List<BleScaleData> data = new ArrayList<>();
    for (Intent intent : broadcasts.of(DecoderConst.BROADCAST_GET_REAL_TIME_DATA)) {
      ScaleMeasuredBean bean = intent.getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
      data.add(bean.getData());
    }
    return data;
  }

  @Test public void measureBroadcastsWeightsAndTheComputedMeasurementAndWritesTheLevels() {
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, false);
    assertArrayEquals(frame(0x13, BleConst.UNIT_KG), scale.lastReceived(0x13));
    byte[] time = scale.lastReceived(0x20);
    long seconds = ((long) (time[2] & 0xFF) << 24) | ((time[3] & 0xFF) << 16)
        | ((time[4] & 0xFF) << 8) | (time[5] & 0xFF);
    // The time frame's four big-endian bytes must equal the current seconds less this fixed base;
    // the delta of 5 allows for the clock moving between the write and this check.
    assertEquals(System.currentTimeMillis() / 1000 - 946656000L, seconds, 5);

    // Kind 0 frames are real-time weights and kind 3 is the finished measurement, with 500 Ω as
    // its resistance, as in ConfigDecoder's weight frame.
    scale.weigh(0, 64.0, 0, 0);
    scale.weigh(0, 65.0, 0, 0);
    scale.weigh(3, 65.0, 500, 0);
    host.run();

    // Only the two kind 0 frames produce real-time weights; the kind 3 frame goes out as measured
    // data instead.
    assertEquals(List.of(64.0, 65.0), realTimeWeights());
    BleScaleData data = measured().get(0);
    assertEquals(65.0, data.getWeight(), 0);
    assertEquals(500, data.getResistance());
    // BMI 65 / 1.7² = 22.5; fat-free mass -10.68 + 0.65·170²/500 + 0.26·65 + 0.02·500 = 53.79
    assertEquals(22.5, data.getBmi(), 0);
    // (65 - 53.79) / 65 = 0.1725, which is 17.2 % after rounding to one decimal.
    assertEquals(17.2, data.getBodyfat(), 0);
    assertTrue(broadcasts.states().containsAll(List.of(DecoderConst.STATE_START_MEASURE,
        DecoderConst.STATE_REAL_TIME, DecoderConst.STATE_MEASURE_COMPLETED)));
    // body fat 172 (level 2 of a man's), BMI 225 (level 1, normal)
    assertArrayEquals(frame(0x1F, 0, 172, 2, 0, 225, 1), scale.lastReceived(0x1F));
  }

  @Test public void startWithoutUserStopsTheService() {
    BleScale bleScale = new BleScale();
    bleScale.setMac(MAC);
    // The start result is not asserted here, only that the service ends up stopped.
    ScaleBleService.start(context, bleScale, null);
    host.run();
    assertFalse(host.isRunning(ScaleBleService.class));
  }

  @Test public void storedRecordsArriveAsOneBroadcastWithTheirTimes() {
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, false);
    // Each record is {time in ms, kg, resistance}; the times are whole seconds one day apart, so
    // they survive the scale's seconds-based encoding unchanged.
    scale.sendStoredRecords(new double[] {1_700_000_000_000L, 60.2, 480},
        new double[] {1_700_086_400_000L, 60.8, 0});
    host.run();

    List<Intent> stores = broadcasts.of(DecoderConst.BROADCAST_GET_STORE_DATA);
    // Records are held until the last index arrives, so two records give exactly one broadcast.
    assertEquals(1, stores.size());
    List<ScaleMeasuredBean> beans =
        stores.get(0).getParcelableArrayListExtra(DecoderConst.EXTRA_STORE_DATAS);
    assertEquals(2, beans.size());
    assertEquals(1_700_000_000_000L, beans.get(0).getData().getTime());
    assertEquals(60.2, beans.get(0).getData().getWeight(), 0);
    assertTrue(beans.get(0).getData().isStoredData());
    assertEquals(1_700_086_400_000L, beans.get(1).getData().getTime());
  }

  @Test public void batteryBroadcastCarriesTheScalesPercent() {
    // Not built through connect: the percent must be set before the service starts, because the
    // handshake reads the battery.
    StandInBleScale scale = new StandInBleScale(MAC, false);
    scale.setBatteryPercent(76);
    BleScale bleScale = new BleScale();
    bleScale.setMac(MAC);
    bleScale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
    ScaleBleService.start(context, bleScale, user());
    host.run();

    List<Intent> battery = broadcasts.of(DecoderConst.BROADCAST_GET_BATTERY_DATA);
    assertEquals(76, battery.get(0).getIntExtra(DecoderConst.EXTRA_BATTERY_DATA, -1));
  }

  @Test public void unitAndLightTimeReachTheScaleAndScaleInfoReachesTheListener() {
    List<ScaleInfo> infos = new ArrayList<>();
    // Registered before connecting, since the ScaleInfo is delivered only while the 0x12 frame is
    // handled.
    RealScaleInfoManager.getInstance().setRealScaleInfoListener(infos::add);
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, false);

    assertEquals(1, infos.size());
    assertEquals(2, infos.get(0).getBleVersion());
    assertEquals(3, infos.get(0).getScaleVersion());
    assertEquals(BleConst.UNIT_KG, infos.get(0).getScaleUnit());

    // Both write at once and return true; setupUnit also saves lb as the app's unit, which is
    // checked last.
    assertTrue(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));
    assertTrue(DecoderAdapterManager.getInstance().getConfigAdapter().setupLightTime(15));
    assertArrayEquals(frame(0x13, BleConst.UNIT_LB), scale.lastReceived(0x13));
    assertArrayEquals(frame(0x14, 15), scale.lastReceived(0x14));
    assertEquals(BleConst.UNIT_LB, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
  }

  @Test public void registeredResistanceAdjustAndLevelCalculatorReplaceTheDefaults() {
    // The adapter rewrites the resistance to 400 Ω before body fat is computed, so the 500 Ω from
    // the scale is not used.
    ResistanceAdjustManager.getInstance().setResistanceAdapter(bean -> {
      bean.getData().setResistance(400);
      return bean;
    });
    LevelCalculatorManager.getInstance().setLevelCalculator(new LevelCalculator() {
      @Override public int getFatLevel(BleScaleData data) {
        return 7;
      }

      @Override public int getBmiLevel(BleScaleData data) {
        return 8;
      }
    });
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, false);
    scale.weigh(3, 65.0, 500, 0);
    host.run();

    // with 400 Ω: fat-free mass 61.18, body fat 5.9 %
    assertEquals(5.9, measured().get(0).getBodyfat(), 0);
    // Fat 5.9 % goes out as 59 and BMI 22.5 as 225, while the levels 7 and 8 come from the
    // registered calculator, not the defaults.
    assertArrayEquals(frame(0x1F, 0, 59, 7, 0, 225, 8), scale.lastReceived(0x1F));
  }

  @Test public void doubleScaleTakesWifiAndRefusesAnEmptyName() {
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DOUBLE, false);

    assertTrue(DecoderAdapterManager.getInstance().getDoubleDecoderAdapter()
        .setupWifi("home", "password1"));
    host.run();
    byte[] wifi = scale.lastReceived(0x30);
    // Payload is the name length 4, then the 4 name bytes and the 9 password bytes with no
    // separator, so the frame length byte is 17.
    assertArrayEquals(frame(0x30, 4, 'h', 'o', 'm', 'e', 'p', 'a', 's', 's', 'w', 'o', 'r', 'd',
        '1'), wifi);
    // This state means the scale answered with a 0x31 frame whose byte 2 is 1.
    assertTrue(broadcasts.states().contains(DoubleConst.STATE_SET_WIFI_SUC));

    // An empty name fails the first check, so nothing is written and the count of 0x30 frames
    // stays at 1.
    assertFalse(DecoderAdapterManager.getInstance().getDoubleDecoderAdapter().setupWifi("", ""));
    host.run();
    assertTrue(broadcasts.states().contains(DoubleConst.STATE_WIFI_NAME_ERROR));
    assertEquals(1, scale.received().stream().filter(f -> f[0] == 0x30).count());
  }

  @Test public void stopEndsTheSessionWithState0() {
    connect(ScaleType.SCALE_BLE_DEFAULT, false);
    assertTrue(host.isRunning(ScaleBleService.class));

    ScaleBleService.stop(context);
    host.run();

    assertFalse(host.isRunning(ScaleBleService.class));
    List<Integer> states = broadcasts.states();
    // After the stop, the last state broadcast is 0 and the config adapter is cleared.
    assertEquals(0, (int) states.get(states.size() - 1));
    assertNull(DecoderAdapterManager.getInstance().getConfigAdapter());
  }

  @Test public void framesWithAWrongLengthOrChecksumOrOverMaxWeightAreDropped() {
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, false);
    // Kind 0 with raw weight 2·256 + 138 = 650; if valid, it would give a real-time weight.
    byte[] badSum = frame(0x10, 0, 2, 138, 0, 0, 0);
    // Bumping the checksum byte, index 8 of the 9-byte frame, breaks only the sum.
    badSum[8]++;
    byte[] badLength = frame(0x10, 0, 2, 138, 0, 0, 0);
    badLength[1]++;
    // The length byte becomes 10 and the checksum is bumped to match it, so only the length
    // mismatch against the 9 bytes drops this frame.
    badLength[8]++;
    scale.notifyFrame(badSum);
    scale.notifyFrame(badLength);
    // 250.1 kg has to be over MAX_WEIGHT, so the finished frame is dropped before onGetData and no
    // levels frame is written.
    scale.weigh(3, 250.1, 500, 0);
    host.run();

    assertTrue(realTimeWeights().isEmpty());
    assertTrue(measured().isEmpty());
    assertNull(scale.lastReceived(0x1F));
  }

  @Test public void holtekWeightsAreInHundredths() {
    StandInBleScale scale = connect(ScaleType.SCALE_BLE_DEFAULT, true);
    scale.weigh(0, 65.43, 0, 0);
    host.run();
    // A holtek scale divides the raw weight by 100, so 65.43 kg travels as 6543 and comes back
    // exactly.
    assertEquals(List.of(65.43), realTimeWeights());
  }
}
