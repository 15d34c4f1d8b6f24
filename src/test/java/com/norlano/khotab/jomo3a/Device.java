package com.norlano.khotab.jomo3a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's part that Robolectric leaves out: it hands every service intent the app
 * starts or binds to the real service class (one live instance per service, as Android keeps),
 * waits for IntentService workers, and decodes every media source as a track of TRACK_MS.
 */
public final class Device {
	public static final int TRACK_MS = 2000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;
	public ActivityController<Audio71344> controller;

	public Device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		Intent bind = new Intent("com.norlano.khotab.jomo3a.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				controller(bind).get().onBind(bind));
	}

	/** Opens the app from its launcher intent, as the home screen does, and lets it settle. */
	public Audio71344 launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio71344.class, launch).setup();
		settle();
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The live instance of a service, or null when none runs. */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller != null ? type.cast(controller.get()) : null;
	}

	/**
	 * Delivers started services' intents and runs the main looper until nothing is pending, waiting
	 * for IntentService workers. An IntentService that stopped itself is destroyed, as Android does.
	 */
	public void settle() {
		try {
			run(true);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Delivers started services' intents like settle(), without waiting for IntentService workers,
	 * for work that does not end by itself. A service that stops itself in onStartCommand is
	 * destroyed at once, as Android does: its worker drops the intents it has not begun and ends.
	 */
	public void deliver() throws InterruptedException {
		run(false);
	}

	private void run(boolean waitForWorkers) throws InterruptedException {
		Looper main = Looper.getMainLooper();
		shadowOf(main).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> controller = controller(intent);
			Service service = controller.get();
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				if (waitForWorkers)
					shadowOf(worker).idle();
				if (shadowOf(service).isStoppedBySelf()) {
					controller.destroy();
					services.remove(service.getClass());
					if (!waitForWorkers)
						worker.getThread().join();
				}
			}
			shadowOf(main).idle();
		}
	}
}
