/*
 * Turns a decoder's ScaleDataListener callbacks into local broadcasts, one Intent per callback.
 * The mac goes only on measure-state broadcasts and can be changed with setMac. Measured beans are
 * generated before they are sent, and onError reports go out the same way.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.ScaleDataListener;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes what a measuring service reports to the app, by local broadcast with DecoderConst's
 * actions and extras.
 */
public class MeasureController implements ScaleDataListener {

  /**
   * Read at each state broadcast, so a setMac takes effect from the next state change on.
   */
  private String mac;

  private final Context context;

  public MeasureController(String mac, Context context) {
    this.mac = mac;
    this.context = context;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  @Override public void onMeasureStateChange(int state) {
    send(new Intent(DecoderConst.BROADCAST_MEASURE_STATE)
        .putExtra(DecoderConst.EXTRA_MEASURE_STATE, state)
        .putExtra(DecoderConst.EXTRA_MAC, mac));
  }

  @Override public void onGetRealTimeWeight(double weight, double leftWeight) {
    send(new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT)
        .putExtra(DecoderConst.EXTRA_WEIGHT, weight)
        .putExtra(DecoderConst.EXTRA_WEIGHT_LEFT, leftWeight));
  }

  /**
   * The bean goes out generated; one that cannot be generated (no user) is not published.
   */
  @Override public void onGetData(ScaleMeasuredBean measured) {
    ScaleMeasuredBean generated = measured.generate();
    if (generated != null) {
      send(new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_DATA)
          .putExtra(DecoderConst.EXTRA_MEASURED_DATA, generated));
    }
  }

  @Override public void onGetStoreData(List<ScaleMeasuredBean> measuredBeans) {
    // The stored batch is broadcast once even when the input is empty or no bean generates; beans
    // whose generate gives null are left out, so the list can be shorter than the input.
    ArrayList<ScaleMeasuredBean> generated = new ArrayList<>();
    for (ScaleMeasuredBean bean : measuredBeans) {
      ScaleMeasuredBean result = bean.generate();
      if (result != null) {
        generated.add(result);
      }
    }
    send(new Intent(DecoderConst.BROADCAST_GET_STORE_DATA)
        .putParcelableArrayListExtra(DecoderConst.EXTRA_STORE_DATAS, generated));
  }

  public void onError(String message, int code) {
    send(new Intent(DecoderConst.BROADCAST_ERROR)
        .putExtra(DecoderConst.EXTRA_ERROR_MESSAGE, message)
        .putExtra(DecoderConst.EXTRA_ERROR_CODE, code));
  }

  private void send(Intent intent) {
    // LocalBroadcastManager delivers only to receivers registered in this process, such as
    // Broadcasts in the tests.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
