package com.dravanex.scale.utils;

import com.dravanex.scale.constant.BroadcastConst;

import java.util.UUID;

public class ConvertUtils {
  private ConvertUtils() {
  }

  /**
   * Two bytes as an unsigned 16-bit number, the first the high byte.
   */
  public static int bytes2Int(byte high, byte low) {
    // For example, 0x19 and 0x64 give 25 × 256 + 100 = 6500.
    return ((high & 0xFF) << 8) | (low & 0xFF);
  }

  /**
   * The UUID a broadcast double scale listens for: "fefe", the mac's 12 hex digits, the 4-digit
   * model id, the unit as 2 hex digits and "0000000000". Null when the mac is not six hex pairs,
   * the model id not 4 hex digits or the unit not within 0..255.
   */
  public static UUID buildUuid(String mac, String modelId, int unit) {
    // The unit must fit two hex digits. A null mac or model id gives null instead of an exception.
    if (mac == null || modelId == null || unit < 0 || unit > 0xFF) {
      return null;
    }
    // Only colons are removed. A mac with other separators fails the match below and gives null.
    String macDigits = mac.replace(":", "");
    if (!macDigits.matches("[0-9A-Fa-f]{12}") || !modelId.matches("[0-9A-Fa-f]{4}")) {
      return null;
    }
    // The split below needs exactly 32 hex digits. The mac's 12, the model's 4 and the unit's 2
    // leave 14 for the prefix and suffix together.
    String hex = BroadcastConst.ADVERTISE_SCAN_DATA_UUID_PREFIX + macDigits + modelId
        + String.format("%02x", unit) + BroadcastConst.ADVERTISE_SCAN_DATA_UUID_SUFFIX;
    // This groups the digits 8-4-4-4-12, the form UUID.fromString takes.
    return UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
        + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
  }
}
