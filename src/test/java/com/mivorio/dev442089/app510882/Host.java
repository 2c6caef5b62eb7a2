package com.mivorio.dev442089.app510882;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: creates each service when an intent needs
 * it, hands bound clients its binder, delivers started intents to it until none is left, and
 * destroys an intent service that stopped itself.
 */
final class Host {
  private static final String START = "com.mivorio.dev442089.app510882.audio.action.START";
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> services = new HashMap<>();
  private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Intent cacheBinding = new Intent(app, AudioCacheService.class);
  private final Intent playerBinding = new Intent(START, null, app, AudioService.class);
  private int startId;

  Host() {
    // The cache is bound without an action, by the player too; the screen binds the player with
    // its START and PLAY actions.
    bind(AudioCacheService.class, null);
    bind(AudioService.class, START);
    bind(AudioService.class, "com.mivorio.dev442089.app510882.audio.action.PLAY");
  }

  private void bind(Class<? extends Service> cls, String action) {
    Intent intent = new Intent(action, null, app, cls);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
        service(cls).onBind(intent));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
  }

  /** Ends the services: the broadcast manager outlives a test, and so would their receivers. */
  void close() {
    for (Service service : services.values()) {
      service.onDestroy();
    }
  }

  /** Delivers every started intent, and those they start in turn, then the main thread's work. */
  void run() throws Exception {
    ShadowApplication shadow = shadowOf(app);
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      // Robolectric lists bindService's intents among the started ones: the app binds the cache
      // with no action, the player with START, or with the PLAY intent it has just started.
      if (intent.filterEquals(cacheBinding) || intent.filterEquals(playerBinding) || !delivered.add(intent)) {
        continue;
      }
      Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Android destroys a service that stopped itself; its next intent goes to a new instance.
        if (shadowOf(service).isStoppedBySelf()) {
          service.onDestroy();
          services.remove(service.getClass());
        }
      }
      ShadowLooper.idleMainLooper();
    }
  }
}
