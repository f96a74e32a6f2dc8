package com.dravanex.qnble.blemanage.profile;

/**
 * What a {@link BleManager} tells its owner about the connection.
 */
public interface BleManagerCallbacks {

  /**
   * The device is connected; its services are being discovered.
   */
  void onDeviceConnected();

  /**
   * The connection is gone, or the device lacks a required service.
   */
  void onDeviceDisconnected();
}
