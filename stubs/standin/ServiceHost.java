/*
 * Stand-in for the Android host's part in running started services (the host is not rebuilt):
 * it builds each service that was started from its intent under Robolectric, creates it,
 * delivers the start command, and destroys it when it is stopped or stops itself. It also lists
 * the running services in the ActivityManager, as the system does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ServiceHost {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  /**
   * One counter for all services; Android counts start ids per service.
   */
  private int startId;

  /** Runs what is due on the main looper and the services' lifecycles until all is settled. */
  public void run() {
    boolean busy = true;
    while (busy) {
      shadowOf(Looper.getMainLooper()).idle();
      busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        start(intent);
        busy = true;
      }
      while ((intent = shadowOf(app).getNextStoppedService()) != null) {
        busy |= destroy(intent.getComponent().getClassName());
      }
      for (String name : new ArrayList<>(running.keySet())) {
        if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
          busy |= destroy(name);
        }
      }
    }
  }

  /** Settles, lets the clock run on by the given time, and settles again. */
  public void runFor(Duration duration) {
    run();
    shadowOf(Looper.getMainLooper()).idleFor(duration);
    run();
  }

  public boolean isRunning(Class<? extends Service> serviceClass) {
    return running.containsKey(serviceClass.getName());
  }

  /** Destroys every service still running. */
  public void shutdown() {
    for (String name : new ArrayList<>(running.keySet())) {
      destroy(name);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = running.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("no service " + name, e);
      }
      running.put(name, controller);
      listRunning();
      controller.create();
    }
    // The return value is ignored, so no restart mode is honoured.
    controller.get().onStartCommand(intent, 0, ++startId);
  }

  private boolean destroy(String name) {
    ServiceController<? extends Service> controller = running.remove(name);
    if (controller == null) {
      return false;
    }
    listRunning();
    controller.destroy();
    return true;
  }

  private void listRunning() {
    List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
    for (String name : running.keySet()) {
      ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
      info.service = new ComponentName(app, name);
      infos.add(info);
    }
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
  }
}
