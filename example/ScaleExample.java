/*
 * Drives the SDK end to end in a Robolectric test: one local receiver prints each measurement,
 * battery and error broadcast, then a BLE scale and a broadcast double scale are measured in turn.
 * For each scale the service is started with the same user, the scale object is made to weigh, the
 * unit is changed through the decoder manager and the service is stopped, with host.run between
 * the steps. The unit change has to come before stop, since the decoder manager holds a decoder
 * only while a scale is being measured.
 */
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceHost;
import standin.StandInBleScale;
import standin.StandInBroadcastScale;

/**
 * An app's use of the SDK: Robolectric is the host, and the stand-ins of stubs/ play the scales.
 * Run it with: mvn -B test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

  @Test public void run() {
    Context app = RuntimeEnvironment.getApplication();
    ServiceHost host = new ServiceHost();
    BleUser user = new BleUser();
    user.setHeight(172);
    // Calendar months count from zero, so the month argument 4 means the fifth month.
    user.setBirthday(new GregorianCalendar(1990, 4, 15).getTime());
    user.setGender(1);

    // These are the same six actions that describe branches on; actions outside this filter never
    // reach the receiver.
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {DecoderConst.BROADCAST_MEASURE_STATE,
        DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT, DecoderConst.BROADCAST_GET_REAL_TIME_DATA,
        DecoderConst.BROADCAST_GET_STORE_DATA, DecoderConst.BROADCAST_GET_BATTERY_DATA,
        DecoderConst.BROADCAST_ERROR}) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        System.out.println("  " + describe(intent));
      }
    }, filter);

    System.out.println("BLE scale C4:7C:8D:6A:00:01");
    StandInBleScale bleScale = new StandInBleScale("C4:7C:8D:6A:00:01", false);
    bleScale.setBatteryPercent(82);
    ScaleBleService.start(app, scale("C4:7C:8D:6A:00:01", ScaleType.SCALE_BLE_DEFAULT), user);
    host.run();
    bleScale.weigh(0, 70.2, 0, 0);
    bleScale.weigh(0, 71.4, 0, 0);
    bleScale.weigh(3, 71.4, 520, 0);
    host.run();
    // setupUnit reports whether the command went to the scale, and that boolean is what gets
    // printed.
    System.out.println("  unit set to lb: "
        + DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_LB));
    ScaleBleService.stop(app);
    host.run();

    System.out.println("Broadcast double scale C4:7C:8D:6A:00:02");
    StandInBroadcastScale broadcastScale = new StandInBroadcastScale("C4:7C:8D:6A:00:02");
    ScaleBroadcastService.start(app, scale("C4:7C:8D:6A:00:02", ScaleType.SCALE_BROADCAST_DOUBLE),
        user);
    host.runFor(Duration.ofMillis(200));
    broadcastScale.weighing(58.3);
    broadcastScale.measured(58.9, 480);
    host.run();
    System.out.println("  unit set to kg: "
        + DecoderAdapterManager.getInstance().getConfigAdapter().setupUnit(BleConst.UNIT_KG));
    ScaleBroadcastService.stop(app);
    host.run();
    host.shutdown();
  }

  /**
   * Builds the scale each service is started with; only the mac and the category differ between
   * the two runs, while the model id is the same fixed string.
   */
  private static BleScale scale(String mac, int category) {
    BleScale scale = new BleScale();
    scale.setMac(mac);
    scale.setModelId("0031");
    scale.setScaleCategory(category);
    return scale;
  }

  /**
   * Turns one received intent into a printed line; -1 is the fallback for the int extras, so a
   * missing state or battery level shows as -1.
   */
  private static String describe(Intent intent) {
    switch (intent.getAction()) {
      case DecoderConst.BROADCAST_MEASURE_STATE:
        return "state " + intent.getIntExtra(DecoderConst.EXTRA_MEASURE_STATE, -1);
      case DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT:
        return "real-time weight " + intent.getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0) + " kg";
      case DecoderConst.BROADCAST_GET_REAL_TIME_DATA:
        ScaleMeasuredBean bean = intent.getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        return "measured " + describe(bean.getData());
      case DecoderConst.BROADCAST_GET_STORE_DATA:
        List<ScaleMeasuredBean> beans =
            intent.getParcelableArrayListExtra(DecoderConst.EXTRA_STORE_DATAS);
        // Only the count of stored records is printed, not their contents.
        return "stored records: " + beans.size();
      case DecoderConst.BROADCAST_GET_BATTERY_DATA:
        return "battery " + intent.getIntExtra(DecoderConst.EXTRA_BATTERY_DATA, -1) + " %";
      // Reached by BROADCAST_ERROR, the one registered action not matched above; a missing code
      // prints 0 and a missing message prints null.
      default:
        return "error " + intent.getIntExtra(DecoderConst.EXTRA_ERROR_CODE, 0) + ": "
            + intent.getStringExtra(DecoderConst.EXTRA_ERROR_MESSAGE);
    }
  }

  private static String describe(BleScaleData data) {
    return "weight " + data.getWeight() + " kg, resistance " + data.getResistance()
        + " ohm, BMI " + data.getBmi() + ", body fat " + data.getBodyfat() + " %";
  }
}
