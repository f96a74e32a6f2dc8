package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.nio.charset.StandardCharsets;

/**
 * 双模秤（蓝牙+WiFi）的解析者：在ConfigDecoder之上设置秤的WiFi
 */
public class DoubleDecoder extends ConfigDecoder {

  static final int CMD_WIFI = 0x30;
  static final int CMD_WIFI_RESULT = 0x31;

  public DoubleDecoder(BleScale scale, BleUser user, DecoderCallbacks callbacks) {
    super(scale, user, callbacks);
  }

  /**
   * Sends the WiFi name and password to the scale. An empty name or one over 32 UTF-8 bytes
   * gives STATE_WIFI_NAME_ERROR, a password neither empty nor of 8 to 63 bytes
   * STATE_WIFI_SECRET_ERROR, and then nothing is sent.
   *
   * @return 是否发送给了秤
   */
  public boolean setupWifi(String ssid, String password) {
    // A null name or password counts as empty. A null name is therefore refused, and a null
    // password is sent as no password.
    byte[] name = ssid == null ? new byte[0] : ssid.getBytes(StandardCharsets.UTF_8);
    byte[] secret = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
    if (name.length == 0 || name.length > 32) {
      setMeasureState(DoubleConst.STATE_WIFI_NAME_ERROR);
      return false;
    }
    // An empty password is allowed. Otherwise 8 to 63 bytes are needed, the WPA passphrase range.
    if (secret.length != 0 && (secret.length < 8 || secret.length > 63)) {
      setMeasureState(DoubleConst.STATE_WIFI_SECRET_ERROR);
      return false;
    }
    // Only the name carries a length byte, and the password is what follows it. At most this is 1
    // + 32 + 63 = 96 bytes, a 99-byte frame, which fits the length byte.
    int[] payload = new int[1 + name.length + secret.length];
    payload[0] = name.length;
    for (int i = 0; i < name.length; i++) {
      // Widening a byte to an int keeps its sign, and buildFrame's (byte) cast restores the same
      // byte.
      payload[1 + i] = name[i];
    }
    for (int i = 0; i < secret.length; i++) {
      payload[1 + name.length + i] = secret[i];
    }
    callbacks.onWriteBleData(buildFrame(CMD_WIFI, payload));
    return true;
  }

  @Override protected void decodeFrame(int command, byte[] bytes) {
    // The WiFi reply is checked before the ConfigDecoder commands. Any value other than 1 counts
    // as a failure.
    if (command == CMD_WIFI_RESULT && bytes.length == 4) {
      setMeasureState(bytes[2] == 1 ? DoubleConst.STATE_SET_WIFI_SUC
          : DoubleConst.STATE_SET_WIFI_FAIL);
    } else {
      super.decodeFrame(command, bytes);
    }
  }
}
