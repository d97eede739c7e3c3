/*
 * Keeps a back stack of activity controllers in screens and one service controller per service
 * class in services. run advances the main looper 100 ms at a time and then calls step, which
 * starts queued services, fires due alarms, destroys services that stopped themselves, opens
 * queued activities and pops finished ones. A popped screen's result goes to the one beneath it.
 * print writes only when the toast count or the top screen's text changes, so the output shows
 * each change once.
 */
package com.welnetix.jesusbotaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * The app's start: Robolectric is its host, and this class does the host's part and no more. It
 * starts the stand-in servers, launches the launcher activity as the launcher would, then keeps
 * starting what the app asks for (the next activity, a started service, a due alarm) while the
 * clock runs, printing each screen reached with its visible text. It opens the app twice, as a
 * new user would. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<Screen> screens = new ArrayDeque<Screen>();
	/**
	 * Keyed by class name so a later start of the same service reaches the existing instance, as
	 * it would on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Reset by closeAll so the first screen of the second launch prints even if its text matches
	 * the last one printed.
	 */
	private String lastPrinted = "";
	/**
	 * How many toasts were already printed; print compares it with ShadowToast's count.
	 */
	private int toastsShown;
	/**
	 * Grows across all service starts so each start gets a new id.
	 */
	private int startId;

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;

		Screen(ActivityController<? extends Activity> controller, Intent intent) {
			this.controller = controller;
			this.intent = intent;
		}
	}

	@Test
	public void start() throws Exception {
		StandInServer.ensureStarted();
		System.out.println("== First launch");
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// 6000 ms of app time in 100 ms steps is 60 calls to step; the second launch runs 120.
		run(6000);
		closeAll();
		System.out.println("== Second launch");
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		run(12000);
		closeAll();
	}

	private void run(long millis) throws Exception {
		for (long time = 0; time < millis; time += 100) {
			// Background work (tasks, the servers) gets real time, the app's clock 100 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			step();
		}
	}

	private void step() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		// Copied to an array first because entries are removed inside the loop, and removing
		// during iteration over the live entry set would throw ConcurrentModificationException.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
				entry.getValue().destroy();
				services.remove(entry.getKey());
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Only activities of the app's own package are opened; any other target is just
			// printed.
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				open(intent);
			} else {
				System.out.println("  -> outside the app: " + intent);
			}
		}
		// Loops so a chain of finishing screens unwinds in one step; each caller gets the closed
		// screen's result and is restarted and resumed, as when returning to it.
		while (!screens.isEmpty() && screens.peek().controller.get().isFinishing()) {
			Screen closed = screens.pop();
			closed.controller.pause().stop().destroy();
			if (!screens.isEmpty()) {
				Activity caller = screens.peek().controller.get();
				shadowOf(caller).receiveResult(closed.intent, shadowOf(closed.controller.get()).getResultCode(),
						shadowOf(closed.controller.get()).getResultIntent());
				screens.peek().controller.restart().resume();
			}
		}
		print();
	}

	private void open(Intent intent) throws Exception {
		if (!screens.isEmpty()) {
			// The current top is paused and stopped before the new screen is set up on top of it.
			screens.peek().controller.pause().stop();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent));
	}

	private void startService(Intent intent) throws Exception {
		ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
		if (service == null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service = Robolectric.buildService(type, intent).create();
			services.put(intent.getComponent().getClassName(), service);
		}
		// withIntent makes this start deliver the new intent, not the one the controller was built
		// with.
		service.withIntent(intent).startCommand(0, ++startId);
		System.out.println("  (service " + intent.getComponent().getShortClassName() + " started)");
	}

	private void closeAll() {
		while (!screens.isEmpty()) {
			screens.pop().controller.pause().stop().destroy();
		}
		lastPrinted = "";
	}

	private void print() {
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
		if (screens.isEmpty()) {
			return;
		}
		Activity top = screens.peek().controller.get();
		StringBuilder text = new StringBuilder(top.getClass().getSimpleName() + ":");
		visibleText(top.getWindow().getDecorView(), text);
		if (!text.toString().equals(lastPrinted)) {
			lastPrinted = text.toString();
			System.out.println(lastPrinted);
		}
	}

	/**
	 * Walks the view tree depth first, skipping subtrees that are not visible, and appends each
	 * non-empty TextView's text in brackets.
	 */
	private static void visibleText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
