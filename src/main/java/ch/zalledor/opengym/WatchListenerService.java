/*
 * Receives changed Wearable data items, passes each to WatchBridgePlugin.store, and sends one
 * notification per batch when any store call reports a change.
 */
package ch.zalledor.opengym;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;

public class WatchListenerService extends WearableListenerService {
  @Override
  public void onDataChanged(DataEventBuffer events) {
    boolean notify = false;
    for (DataEvent e : events) {
      if (e.getType() != DataEvent.TYPE_CHANGED) continue;
      if (WatchBridgePlugin.store(this, e.getDataItem())) notify = true;
    }
    events.release();
    if (notify) WatchBridgePlugin.notifyEvent();
  }
}
