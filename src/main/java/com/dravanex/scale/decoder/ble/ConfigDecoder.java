package com.dravanex.scale.decoder.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the frames of a BLE scale and builds the frames sent to it.
 *
 * Every frame: byte 0 the command, byte 1 the frame's whole length, the last byte the checksum
 * (the sum of all bytes before it, & 0xFF); a frame with a wrong length or checksum is dropped.
 * Multi-byte numbers are big-endian. Frames come alike from the IBT read characteristic and the
 * BLE reader; the battery characteristic's value is the battery percent.
 *
 * Scale to app:
 * - 0x12 scale info [12, 6, bleVersion, scaleVersion, unit, sum]: the versions are kept, the
 * registered RealScaleInfoListener gets a ScaleInfo, then the unit frame (with
 * ScaleConfigManager's unit) and the time frame are sent, the battery is read, and the state is
 * STATE_START_MEASURE.
 * - 0x10 weight [10, 9, kind, weight(2), resistance(2), heartRate, sum], weight = raw / 100 for
 * a holtek scale, else raw / DEFAULT_DIVISION. kind 0 real-time weight (STATE_REAL_TIME),
 * 1 STATE_BODYFAT, 2 STATE_HEART_RATE, 3 the finished measurement: over MAX_WEIGHT it is
 * dropped, else onGetData, STATE_MEASURE_COMPLETED, then onNeedSetFatAndBmiLevel.
 * - 0x23 stored record [23, 13, total, index, seconds since 2000 (4), weight(2),
 * resistance(2), sum], time = (BASE_TIME_2000_YEAR_SECONDS + seconds) × 1000; the records are
 * gathered until index == total (1-based), then given in one onGetStoreData.
 * - 0x31 WiFi result [31, 4, ok, sum] (DoubleDecoder): 1 STATE_SET_WIFI_SUC, else
 * STATE_SET_WIFI_FAIL.
 *
 * App to scale:
 * - 0x13 unit [13, 4, unit, sum] (IBT write): in the handshake and from setupUnit.
 * - 0x14 light time [14, 4, seconds, sum] (IBT write) from setupLightTime.
 * - 0x1F levels [1F, 9, bodyFat×10 (2), fatLevel, bmi×10 (2), bmiLevel, sum] (IBT write) from
 * setFatAndBmiLevel.
 * - 0x20 time [20, 7, seconds since 2000 (4), sum] (BLE write).
 * - 0x30 WiFi [30, len, ssidLength, ssid…, password…, sum] (BLE write) from DoubleDecoder's
 * setupWifi.
 */
public class ConfigDecoder extends BaseDecoder {

  private static final String TAG = "ConfigDecoder";

  static final int CMD_WEIGHT = 0x10;
  static final int CMD_SCALE_INFO = 0x12;
  static final int CMD_UNIT = 0x13;
  static final int CMD_LIGHT_TIME = 0x14;
  static final int CMD_LEVELS = 0x1F;
  static final int CMD_TIME = 0x20;
  static final int CMD_STORED_DATA = 0x23;

  protected final DecoderCallbacks callbacks;

  /**
   * Records of one 0x23 batch are gathered here across frames. The list is cleared when an index-1
   * record arrives and after the batch is delivered.
   */
  private final List<ScaleMeasuredBean> storedBeans = new ArrayList<>();

  public ConfigDecoder(BleScale scale, BleUser user, DecoderCallbacks callbacks) {
    super(scale, user, callbacks);
    this.callbacks = callbacks;
  }

  public void decode(BluetoothGattCharacteristic characteristic) {
    byte[] bytes = characteristic.getValue();
    // The battery value is not a frame, so it has no length or checksum. Its first byte is read
    // unsigned as the percent. An empty or null value is ignored.
    if (BleConst.UUID_BATTERY_INFO_READER.equals(characteristic.getUuid())) {
      if (bytes != null && bytes.length > 0) {
        callbacks.onGetBatteryInfo(bytes[0] & 0xFF);
      }
      return;
    }
    // Three bytes is the shortest frame: command, length and checksum. The length byte must equal
    // the array's whole length, so a frame over 255 bytes never passes.
    if (bytes == null || bytes.length < 3 || (bytes[1] & 0xFF) != bytes.length
        || checksum(bytes, bytes.length - 1) != (bytes[bytes.length - 1] & 0xFF)) {
      QNLogUtils.log(TAG, "丢弃无效数据:" + QNLogUtils.byte2hex(bytes));
      return;
    }
    // The command is read unsigned, so commands 0x80 and up still compare equal to their int
    // constants.
    decodeFrame(bytes[0] & 0xFF, bytes);
  }

  /**
   * A frame whose length and checksum are right; one too short for its command is dropped.
   */
  protected void decodeFrame(int command, byte[] bytes) {
    // Lengths must match exactly, so a longer frame with a right checksum is dropped as well.
    if (command == CMD_SCALE_INFO && bytes.length == 6) {
      onScaleInfo(bytes);
    } else if (command == CMD_WEIGHT && bytes.length == 9) {
      onWeight(bytes);
    } else if (command == CMD_STORED_DATA && bytes.length == 13) {
      onStoredData(bytes);
    }
  }

  private void onScaleInfo(byte[] bytes) {
    bleVersion = bytes[2] & 0xFF;
    scaleVersion = bytes[3] & 0xFF;
    RealScaleInfoListener infoListener =
        RealScaleInfoManager.getInstance().getRealScaleInfoListener();
    if (infoListener != null) {
      ScaleInfo scaleInfo = new ScaleInfo();
      scaleInfo.setScaleCategory(scale.getScaleCategory());
      scaleInfo.setBleVersion(bleVersion);
      scaleInfo.setScaleVersion(scaleVersion);
      scaleInfo.setScaleUnit(bytes[4] & 0xFF);
      infoListener.onScaleInfo(scaleInfo);
    }
    // The handshake sends the app's stored unit, not the unit the scale just reported in bytes[4].
    int unit = ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit();
    callbacks.onWriteScaleData(buildFrame(CMD_UNIT, unit));
    // This is the phone's clock in seconds since 2000. Each (int) cast keeps the shifted value,
    // and buildFrame's (byte) cast keeps its low 8 bits, so the four bytes go out big-endian.
    long seconds = System.currentTimeMillis() / 1000 - DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
    callbacks.onWriteBleData(buildFrame(CMD_TIME, (int) (seconds >> 24), (int) (seconds >> 16),
        (int) (seconds >> 8), (int) seconds));
    // The order is unit, then time, then the battery read, then the state.
    callbacks.readBattery();
    setMeasureState(DecoderConst.STATE_START_MEASURE);
  }

  private void onWeight(byte[] bytes) {
    // The weight is read for every kind. For example, raw 6543 at a division of 100 gives 65.43.
    double weight = convertWeight(ConvertUtils.bytes2Int(bytes[3], bytes[4]), division());
    // bytes[2] is a signed byte, so kinds 0x80 and up read negative and, like kinds over 3, reach
    // default and are ignored.
    switch (bytes[2]) {
      case 0:
        callbacks.onGetRealTimeWeight(weight, 0);
        setMeasureState(DecoderConst.STATE_REAL_TIME);
        break;
      case 1:
        setMeasureState(DecoderConst.STATE_BODYFAT);
        break;
      case 2:
        setMeasureState(DecoderConst.STATE_HEART_RATE);
        break;
      case 3:
        // Only the finished measurement is checked against MAX_WEIGHT. Real-time weights are
        // passed on whatever their size.
        if (weight > DecoderConst.MAX_WEIGHT) {
          QNLogUtils.logAndWrite(TAG, "超过最大称量:" + weight);
          return;
        }
        int resistance = ConvertUtils.bytes2Int(bytes[5], bytes[6]);
        int heartRate = bytes[7] & 0xFF;
        // The measurement's time is the phone's clock on receipt, since the weight frame carries
        // no time.
        long time = System.currentTimeMillis();
        callbacks.onGetData(createMeasuredBean(
            createScaleData(weight, time, resistance, heartRate, false), user));
        // The completed state goes out after onGetData and before onNeedSetFatAndBmiLevel.
        setMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
        // A bean of its own, so the levels are computed from the data as the scale gave it.
        callbacks.onNeedSetFatAndBmiLevel(createMeasuredBean(
            createScaleData(weight, time, resistance, heartRate, false), user));
        break;
      default:
        break;
    }
  }

  private void onStoredData(byte[] bytes) {
    int total = bytes[2] & 0xFF;
    int index = bytes[3] & 0xFF;
    // An index-1 record starts a new batch and drops any records of a batch that never reached its
    // total.
    if (index == 1) {
      storedBeans.clear();
    }
    // The first byte is shifted as a long, so counts of 2^31 seconds and more stay positive.
    long seconds = ((long) (bytes[4] & 0xFF) << 24) | ((bytes[5] & 0xFF) << 16)
        | ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
    long time = (DecoderConst.BASE_TIME_2000_YEAR_SECONDS + seconds) * 1000;
    double weight = convertWeight(ConvertUtils.bytes2Int(bytes[8], bytes[9]), division());
    int resistance = ConvertUtils.bytes2Int(bytes[10], bytes[11]);
    // Stored records have no heart rate, so 0 is used, and they are flagged as stored data.
    storedBeans.add(createMeasuredBean(createScaleData(weight, time, resistance, 0, true), user));
    // A batch is delivered only when a record's index equals total. Until then it stays held until
    // the next index 1.
    if (index == total) {
      // The listener gets a copy, so the clear below does not empty the list it was handed.
      callbacks.onGetStoreData(new ArrayList<>(storedBeans));
      storedBeans.clear();
    }
  }

  private double division() {
    return callbacks.isHoltek() ? 100 : DecoderConst.DEFAULT_DIVISION;
  }

  /**
   * 设置单位，并保存为APP的单位
   */
  @Override public boolean setupUnit(int unit) {
    // The unit is saved first, so the next handshake sends the same unit again. The method returns
    // true without knowing whether the write reached the scale.
    BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
    config.setScaleUnit(unit);
    ScaleConfigManager.getInstance().setScaleConfig(config);
    callbacks.onWriteScaleData(buildFrame(CMD_UNIT, unit));
    return true;
  }

  @Override public boolean setupLightTime(int second) {
    // The seconds go out in one byte, so only values 0 to 255 arrive unchanged.
    callbacks.onWriteScaleData(buildFrame(CMD_LIGHT_TIME, second));
    return true;
  }

  /**
   * 发送体脂率和BMI的等级
   */
  public void setFatAndBmiLevel(double bodyfat, int fatLevel, double bmi, int bmiLevel) {
    // Values go out in tenths over two bytes. For example, body fat 17.2 becomes 172, sent as 0
    // and 172, and BMI 22.5 becomes 225.
    int fat = (int) Math.round(bodyfat * 10);
    int bmiValue = (int) Math.round(bmi * 10);
    callbacks.onWriteScaleData(buildFrame(CMD_LEVELS, fat >> 8, fat, fatLevel,
        bmiValue >> 8, bmiValue, bmiLevel));
  }

  /**
   * [command, length, payload…, checksum]
   */
  static byte[] buildFrame(int command, int... payload) {
    // A frame is the payload plus three bytes. Each payload int keeps only its low 8 bits. For
    // example, (0x14, 15) gives [14, 04, 0F, 27], since 0x14 + 4 + 0x0F = 0x27.
    byte[] frame = new byte[payload.length + 3];
    frame[0] = (byte) command;
    frame[1] = (byte) frame.length;
    for (int i = 0; i < payload.length; i++) {
      frame[i + 2] = (byte) payload[i];
    }
    frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
    return frame;
  }

  /**
   * This sums the first count bytes, each read unsigned, and keeps the low 8 bits. The same sum
   * builds outgoing frames and checks incoming ones.
   */
  static int checksum(byte[] bytes, int count) {
    int sum = 0;
    for (int i = 0; i < count; i++) {
      sum += bytes[i] & 0xFF;
    }
    return sum & 0xFF;
  }
}
