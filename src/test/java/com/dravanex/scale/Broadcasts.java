/*
 * Records every SDK local broadcast it is registered for, in arrival order, so tests can filter by
 * action or read back the measure states. It registers itself when constructed and has to be
 * unregistered afterwards, which the tests do in tearDown.
 */
package com.dravanex.scale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.constant.DecoderConst;

import java.util.ArrayList;
import java.util.List;

/** What an app hears: every local broadcast of the SDK, kept in order. */
public class Broadcasts extends BroadcastReceiver {
  private final List<Intent> received = new ArrayList<>();
  private final Context context;

  public Broadcasts(Context context) {
    this.context = context;
    IntentFilter filter = new IntentFilter();
    // Only these six actions are recorded; a broadcast with any other action is never delivered
    // here.
    for (String action : new String[] {DecoderConst.BROADCAST_MEASURE_STATE,
        DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT, DecoderConst.BROADCAST_GET_REAL_TIME_DATA,
        DecoderConst.BROADCAST_GET_STORE_DATA, DecoderConst.BROADCAST_GET_BATTERY_DATA,
        DecoderConst.BROADCAST_ERROR}) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
  }

  @Override public void onReceive(Context context, Intent intent) {
    received.add(intent);
  }

  public void unregister() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
  }

  /**
   * Returns a new list, so callers may keep it while more broadcasts arrive.
   */
  public List<Intent> of(String action) {
    List<Intent> intents = new ArrayList<>();
    for (Intent intent : received) {
      if (action.equals(intent.getAction())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  public List<Integer> states() {
    List<Integer> states = new ArrayList<>();
    for (Intent intent : of(DecoderConst.BROADCAST_MEASURE_STATE)) {
      // A state intent lacking the extra shows up as -1.
      states.add(intent.getIntExtra(DecoderConst.EXTRA_MEASURE_STATE, -1));
    }
    return states;
  }
}
