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

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates each service once, hands bound
 * clients its binder, and delivers started intents to it until none is left.
 */
final class Host {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> services = new HashMap<>();
  private int startId;

  Host() {
    // The screen binds the player with its START and PLAY actions, and the cache without one.
    bind(AudioService.class, "com.mivorio.dev442089.app510882.audio.action.START");
    bind(AudioService.class, "com.mivorio.dev442089.app510882.audio.action.PLAY");
    bind(AudioCacheService.class, null);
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

  /** Delivers every started intent, and those they start in turn, then the main thread's work. */
  void run() throws Exception {
    ShadowApplication shadow = shadowOf(app);
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      }
      ShadowLooper.idleMainLooper();
    }
  }
}
