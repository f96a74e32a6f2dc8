/*
 * Drives ScaleBroadcastService end to end under Robolectric. Each test starts the service for a
 * BleScale with this MAC, and StandInBroadcastScale feeds advertisements into the running scan
 * callbacks. ServiceHost then settles the main looper and the service lifecycles. The test checks
 * the intents Broadcasts gathered, the UUID the app advertises and which services still run. Unit
 * requests go through the config adapter held by DecoderAdapterManager. The manager singletons
 * outlive a test, so tearDown clears the listener and scale config they keep.
 */
package com.dravanex.scale.measure.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.Broadcasts;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.measure.ble.ScaleBleServiceTest;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.ServiceHost;
import standin.StandInBroadcastScale;

@RunWith(RobolectricTestRunner.class)
public class ScaleBroadcastServiceTest {
  private static final String MAC = "C4:7C:8D:6A:00:02";

  private final Context context = RuntimeEnvironment.getApplication();
  private final ServiceHost host = new ServiceHost();
  private final Broadcasts broadcasts = new Broadcasts(context);
  private final StandInBroadcastScale scale = new StandInBroadcastScale(MAC);

  /**
   * Services are destroyed first, then Broadcasts is unregistered and the singleton state is
   * cleared, so the next test starts without this one's listener or config.
   */
  @After public void tearDown() {
    host.shutdown();
    broadcasts.unregister();
    RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
    ScaleConfigManager.getInstance().setScaleConfig(null);
  }

  /**
   * Model id "0031" reappears in the expected UUIDs; start must return true for the scale to be
   * accepted.
   */
  private void start(int category) {
    BleScale bleScale = new BleScale();
    bleScale.setMac(MAC);
    bleScale.setModelId("0031");
    bleScale.setScaleCategory(category);
    assertTrue(ScaleBroadcastService.start(context, bleScale, ScaleBleServiceTest.user()));
    host.runFor(Duration.ofMillis(200)); // the scan is asked for once the scan service is up
  }

  /**
   * Only the moving 64.5 kg frame gives a real-time weight. The stable frame number 1, its repeat
   * under the same number and another mac's stable frame give one measurement between them. That
   * measurement's BMI and body fat come from 65 kg, 500 Ω and ScaleBleServiceTest.user().
   */
  @Test public void measureBroadcastsWeightsThenOneMeasurementOfThisScale() {
    start(ScaleType.SCALE_BROADCAST_SINGLE);
    scale.weighing(64.5);
    scale.measured(65.0, 500);
    scale.repeat();
    new StandInBroadcastScale("C4:7C:8D:6A:00:99").measured(80.0, 400);
    host.run();

    List<Intent> weights = broadcasts.of(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
    assertEquals(1, weights.size());
    assertEquals(64.5, weights.get(0).getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0), 0);
    List<Intent> measured = broadcasts.of(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
    assertEquals(1, measured.size());
    ScaleMeasuredBean bean = measured.get(0).getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
    BleScaleData data = bean.getData();
    assertEquals(65.0, data.getWeight(), 0);
    assertEquals(500, data.getResistance());
    assertEquals(22.5, data.getBmi(), 0);
    assertEquals(17.2, data.getBodyfat(), 0);
  }

  /**
   * The first advertisement brings state 1. The service then lasts 5000 ms without advertisements:
   * it is still running after 4900 ms and gone after 100 ms more.
   */
  @Test public void scaleSeenGivesState1AndFiveSilentSecondsEndTheService() {
    start(ScaleType.SCALE_BROADCAST_SINGLE);
    scale.weighing(64.5);
    host.run();
    assertEquals(1, (int) broadcasts.states().get(0));

    host.runFor(Duration.ofMillis(4900));
    assertTrue(host.isRunning(ScaleBroadcastService.class));
    host.runFor(Duration.ofMillis(100));
    assertFalse(host.isRunning(ScaleBroadcastService.class));
  }

  /**
   * The scanner's error code 2 arrives unchanged as EXTRA_ERROR_CODE, and the failure also ends
   * the service.
   */
  @Test public void scanFailureReachesTheAppAsAnErrorAndEndsTheService() {
    start(ScaleType.SCALE_BROADCAST_SINGLE);
    scale.failScan(2);
    host.run();

    Intent error = broadcasts.of(DecoderConst.BROADCAST_ERROR).get(0);
    assertEquals(2, error.getIntExtra(DecoderConst.EXTRA_ERROR_CODE, 0));
    assertFalse(host.isRunning(ScaleBroadcastService.class));
  }

  @Test public void doubleScaleIsToldTheAppsUnitUntilItShowsIt() {
    List<Integer> units = new ArrayList<>();
    RealScaleInfoManager.getInstance().setRealScaleInfoListener(i -> units.add(i.getScaleUnit()));
    start(ScaleType.SCALE_BROADCAST_DOUBLE);
    scale.weighing(64.5);
    host.run();

    assertTrue(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));
    // changed again before the scale took lb
    assertTrue(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_JIN));
    // Both requests were accepted before the looper ran, yet the advertised UUID carries unit 3,
    // so the later jin replaced lb.
    host.run();
    assertEquals(ConvertUtils.buildUuid(MAC, "0031", 3), scale.heardUuid());
    // A light-time request is refused for this scale.
    assertFalse(DecoderAdapterManager.getInstance().getConfigAdapter().setupLightTime(15));

    // Once the scale takes unit 3 from the app's UUID and shows it, the app stops advertising. The
    // listener has then seen only jin; the earlier kg advertisements added nothing.
    scale.listen();
    scale.weighing(64.5);
    host.run();
    assertNull(scale.heardUuid());
    assertEquals(List.of(BleConst.UNIT_JIN), units);
  }

  /**
   * With Bluetooth off the unit is refused; once it is back on the unit is accepted and
   * advertised. stop still ends the service after Bluetooth goes off again.
   */
  @Test public void withBluetoothOffTheUnitIsRefusedAndStopStillEnds() {
    start(ScaleType.SCALE_BROADCAST_DOUBLE);
    scale.weighing(64.5);
    host.run();
    ShadowBluetoothAdapter bluetooth = shadowOf(context.getSystemService(BluetoothManager.class).getAdapter());
    bluetooth.setBleScanAlwaysAvailable(false);
    bluetooth.setEnabled(false);
    assertFalse(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));

    bluetooth.setEnabled(true);
    assertTrue(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));
    host.run();
    bluetooth.setEnabled(false);
    ScaleBroadcastService.stop(context);
    host.run();
    assertFalse(host.isRunning(ScaleBroadcastService.class));
  }

  @Test public void singleScaleTakesNoUnit() {
    start(ScaleType.SCALE_BROADCAST_SINGLE);
    scale.weighing(64.5);
    host.run();
    assertFalse(DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));
    assertNull(scale.heardUuid());
  }

  /**
   * stop ends only ScaleBroadcastService: BleScanService stays up, yet no scan callback is left
   * and advertising has ended.
   */
  @Test public void stopEndsScanAndAdvertising() {
    start(ScaleType.SCALE_BROADCAST_DOUBLE);
    scale.weighing(64.5);
    host.run();
    DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB);
    host.run();

    ScaleBroadcastService.stop(context);
    host.run();
    assertFalse(host.isRunning(ScaleBroadcastService.class));
    assertTrue(host.isRunning(BleScanService.class));
    assertTrue(scale.scanCallbacks().isEmpty());
    assertNull(scale.heardUuid());
  }

  @Test public void shortPacketsAreDroppedAndUnit0IsKilograms() {
    List<Integer> units = new ArrayList<>();
    RealScaleInfoManager.getInstance().setRealScaleInfoListener(i -> units.add(i.getScaleUnit()));
    start(ScaleType.SCALE_BROADCAST_SINGLE);
    // Cut to 30 bytes, one short of the 31-byte advertisement, the frame is dropped and gives no
    // weight broadcast.
    scale.advertise(Arrays.copyOf(scale.advertisement(false, 64.5, 0, 0), 30));
    host.run();
    assertTrue(broadcasts.of(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT).isEmpty());

    // Unit 2 reads as lb and unit 0 as kg, and both reach the listener in that order.
    scale.setUnit(2);
    scale.weighing(64.5);
    scale.setUnit(0);
    scale.weighing(64.5);
    host.run();
    assertEquals(List.of(BleConst.UNIT_LB, BleConst.UNIT_KG), units);
  }

  @Test public void buildUuidRefusesABadMacOrModelId() {
    // The UUID is "fefe", the 12 mac digits, model id "0031", unit 2 as "02", then zero padding. A
    // five-part mac, a non-hex digit or a five-character model id each give null.
    assertEquals("fefec47c-8d6a-0002-0031-020000000000",
        ConvertUtils.buildUuid(MAC, "0031", 2).toString());
    assertNull(ConvertUtils.buildUuid("C4:7C:8D:6A:00", "0031", 2));
    assertNull(ConvertUtils.buildUuid("C4:7C:8D:6A:00:0G", "0031", 2));
    assertNull(ConvertUtils.buildUuid(MAC, "00312", 2));
  }
}
