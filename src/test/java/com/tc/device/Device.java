package com.tc.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.tc.yuanshi.activity.CompanyActivity;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.discover.NewDiscoverActivity;
import com.tc.yuanshi.km.R;

import standin.StandInServer;

/**
 * The device the app runs on under Robolectric: storage mounted, the network up, a location provider,
 * the stand-in server reachable, and every activity the app starts followed as a device would: the
 * starter pauses, the new one comes up on top, and when it finishes its result goes back.
 */
public class Device {

	/** Where the device is: the centre of the sample city 11. */
	public static final double LAT = 25.04, LON = 102.71;

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The head of the deque is the top screen; push and peek work on it.
	 */
	private final Deque<Screen> stack = new ArrayDeque<Screen>();
	/** Intents for what is not part of the app (settings, dialer, camera, mail...), in order. */
	public final List<Intent> external = new ArrayList<Intent>();
	/**
	 * Numbers the screenshots of this device from 01. A new boot starts again and overwrites: the
	 * third shot "guide" is 03-guide.png.
	 */
	private int shots;
	/**
	 * The NetworkInfo saved when the network goes down, so bringing it up restores the same one.
	 * It stays null until the first take-down.
	 */
	private NetworkInfo network;

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity starter;
		final Intent intent;
		/**
		 * -1 means no result is sent back to starter.
		 */
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Activity starter, Intent intent, int requestCode) {
			this.controller = controller;
			this.starter = starter;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	public static Device boot() {
		DeviceServices.reset();
		freshProcess();
		// a new device meets the servers as they are at first (StandInServer sessions)
		System.setProperty("standin.session", String.valueOf(System.nanoTime()));
		StandInServer.start();
		wipe(Environment.getExternalStorageDirectory().toPath());
		// Robolectric resets only its own shadows between tests: a new device's status bar is empty.
		DeviceStatusBar.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		// At boot, network is still null, so this only rewrites the hosts file to reachable.
		Device device = new Device().network(true);
		LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			// The last known location is set so the app finds the device at LAT, LON even before
			// any fix arrives.
			shadowOf(lm).setLastKnownLocation(provider, here());
		}
		SensorManager sm = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return device;
	}

	/** The app's classes that keep state in static fields, which a process of its own starts without. */
	private static final String[] STATEFUL = { "com.tc.yuanshi.activity.GuideActivity", "com.tc.yuanshi.city.CityService",
			"com.tc.yuanshi.record.RecordMainActivity", "com.tc.yuanshi.record.RecordUtil", "com.tc.weibo.SinaWeibo",
			"com.tc.weibo.TencentWeibo" };

	/** Their values as the classes were first loaded (an array list's contents copied). */
	private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();

	/**
	 * A new device runs the app in a new process: its static fields hold what they did when the classes
	 * were loaded, nothing of an earlier test's run, as Robolectric keeps the classes between tests.
	 */
	private static void freshProcess() {
		for (String name : STATEFUL) {
			try {
				for (Field field : Class.forName(name).getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Finals are skipped, because reflection cannot set a static final field.
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
						field.setAccessible(true);
						// The first boot in the JVM records the values, so it must run before the
						// app changes these classes.
						if (!INITIAL.containsKey(field)) {
							INITIAL.put(field, copy(field.get(null)));
						}
						// Copied both ways so the record never shares its list with the app. Other
						// mutable values, such as maps and arrays, stay shared.
						field.set(null, copy(INITIAL.get(field)));
					}
				}
			} catch (ClassNotFoundException | NoClassDefFoundError | IllegalAccessException e) {
				// a class this device can't load (GuideActivity without the maps library) holds nothing
			}
		}
	}

	private static Object copy(Object value) {
		return value instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) value) : value;
	}

	/** The GPS delivers a fix where the device is to the app's location listeners. */
	public void fix() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here());
		// The turn delivers the simulated fix to the listeners.
		turn(20);
	}

	private static Location here() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	/** Empties the device's storage card (DeviceStorage): each boot is a new device. */
	private static void wipe(Path sdcard) {
		try (Stream<Path> files = Files.walk(sdcard)) {
			// Reverse order visits children before parents, so each directory is already empty
			// when deleted. The root itself is kept.
			files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(sdcard)).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Device storage(String state) {
		ShadowEnvironment.setExternalStorageState(state);
		return this;
	}

	/** Takes the network down or brings it back: the connectivity the app asks about, and the servers. */
	public Device network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!up) {
			// Only the first take-down saves the info; taking the network down twice keeps the
			// original rather than null.
			network = network == null ? cm.getActiveNetworkInfo() : network;
			shadowOf(cm).setActiveNetworkInfo(null);
		} else if (network != null) {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		return servers(up);
	}

	/**
	 * Makes the servers reachable or not while the device still believes it is connected: the JVM's
	 * name lookups follow its hosts file, so the app's requests fail as they would.
	 */
	public Device servers(boolean reachable) {
		try {
			Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
			// Needs jdk.net.hosts.file set for the JVM, and src/test/hosts relative to the working
			// directory. When unreachable, only localhost resolves.
			Files.write(hosts, reachable ? Files.readAllBytes(Paths.get("src/test/hosts")) : "127.0.0.1 localhost\n".getBytes());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	/** Launches the activity as the launcher would and lets the app run until it settles. */
	public <T extends Activity> T launch(Class<T> clazz) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, clazz);
		return clazz.cast(open(intent, null, -1));
	}

	/** Starts an activity of the app with this intent, as another screen of the app would. */
	public <T extends Activity> T start(Class<T> clazz, Intent intent) {
		return clazz.cast(open(intent.setClass(app, clazz), visible(), -1));
	}

	private Activity open(Intent intent, Activity starter, int requestCode) {
		Screen top = stack.peek();
		if (top != null) {
			// Pause the old screen, set up the new one, then stop the old one, in Android's order.
			top.controller.pause();
		}
		ActivityController<? extends Activity> controller;
		try {
			// The intent must name an explicit component; getComponent() is null otherwise.
			Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			controller = Robolectric.buildActivity(clazz, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		stack.push(new Screen(controller, starter, intent, requestCode));
		controller.setup();
		if (top != null) {
			top.controller.stop();
		}
		return controller.get();
	}

	/** The activity on top of the stack (for the tabs, TabsActivity itself). */
	public Activity top() {
		Screen top = stack.peek();
		return top == null ? null : top.controller.get();
	}

	/** What the user sees: the top activity, or the current tab's activity inside it. */
	public Activity visible() {
		Activity top = top();
		if (top instanceof ActivityGroup) {
			Activity child = ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity();
			if (child != null) {
				return child;
			}
		}
		return top;
	}

	/**
	 * One turn of the device: runs what is due on the main thread (advancing its clock by step ms), opens
	 * the activities the app started, and closes the finished ones, handing their results back.
	 */
	public void turn(long step) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		ShadowActivity.IntentForResult next;
		// Only explicit intents for this package that resolve to a declared activity are opened;
		// everything else goes to external.
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
			Intent intent = next.intent;
			ComponentName component = intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())
					&& app.getPackageManager().resolveActivity(intent, 0) != null) {
				open(intent, visible(), next.requestCode);
			} else {
				external.add(intent);
			}
		}
		// Several screens finished in one turn are all popped, and the screen under each is
		// restarted.
		while (!stack.isEmpty() && stack.peek().controller.get().isFinishing()) {
			Screen done = stack.pop();
			Activity finished = done.controller.get();
			done.controller.pause().stop().destroy();
			Screen under = stack.peek();
			if (under != null) {
				// The result goes to the screen's starter, not to the one under it, and only when
				// it was requested.
				if (done.requestCode >= 0 && done.starter != null) {
					shadowOf(done.starter).receiveResult(done.intent, shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
				under.controller.restart().resume();
			}
		}
		// Runs what the lifecycle calls just posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run (the main thread, its background tasks, the server) for about ms milliseconds. */
	public void run(long ms) {
		// Each pass advances the main looper 20 ms but sleeps only 10 ms, so run(1000) can move
		// the app's clock up to about 2000 ms.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			turn(20);
			sleep(10);
		}
	}

	/** Runs the app until the condition holds; false when it did not within ms milliseconds. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			turn(20);
			// At least one turn always runs, and the condition is checked once more after the
			// deadline passes.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(10);
		}
	}

	/** Waits for an activity of that class to be visible and returns it. */
	public <T extends Activity> T waitFor(Class<T> clazz, long ms) {
		// top() is checked too, so TabsActivity matches while a tab's activity is visible.
		if (!waitFor(() -> clazz.isInstance(visible()) || clazz.isInstance(top()), ms)) {
			throw new AssertionError("expected " + clazz.getSimpleName() + ", showing " + describe());
		}
		return clazz.cast(clazz.isInstance(visible()) ? visible() : top());
	}

	/**
	 * Starts the app from its launcher, as the user does, and waits for the tabs with Discover showing
	 * (on the first run this unzips the bundled city 11 and makes it the default city).
	 */
	public TabsActivity home() {
		launch(CompanyActivity.class);
		TabsActivity tabs = waitFor(TabsActivity.class, 30000);
		waitFor(() -> visible() instanceof NewDiscoverActivity, 10000);
		run(300);
		return tabs;
	}

	/** Taps tab i of the tab bar (0 Discover, 1 Guide, 2 Record, 3 Favourites, 4 More). */
	public Activity tab(int i) {
		// The tab views carry ids 0 to 4 inside tab_container.
		tap(top().findViewById(R.id.tab_container).findViewById(i));
		run(300);
		return visible();
	}

	/**
	 * The row view of the first item of the list that matches, scrolled into view; null when no item
	 * matches.
	 */
	public View row(AdapterView<?> list, Predicate<Object> item) {
		for (int i = 0; i < list.getCount(); i++) {
			if (item.test(list.getItemAtPosition(i))) {
				// setSelection scrolls to the row; run(100) lets layout happen so that the child
				// view exists.
				list.setSelection(i);
				run(100);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Taps the row of the first item that matches, as a finger on that row does. */
	public void tapRow(AdapterView<?> list, Predicate<Object> item) {
		View row = row(list, item);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		turn(20);
	}

	/** Prints what the screen shows and saves its screenshot: the start command's record of a screen. */
	public void show(String name) {
		File shot = screenshot(name);
		System.out.println("== " + describe() + "\n   (" + shot + ")");
	}

	/** Presses Back on what the user sees. */
	public void back() {
		visible().onBackPressed();
		turn(20);
	}

	/** Taps a view as a finger would (click listeners run). */
	public void tap(View view) {
		view.performClick();
		turn(20);
	}

	/** Taps a link in a web page, as the web engine does: the page's WebViewClient may take it, else the page loads it. */
	public void link(WebView page, String url) {
		WebViewClient client = shadowOf(page).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(page, url)) {
			page.loadUrl(url);
		}
		turn(20);
	}

	/** Taps the row at this position of a list (header rows count), as a finger would. */
	public void tapItem(AdapterView<?> list, int position) {
		// The child index is the position minus the first visible position, so the row must
		// already be on screen.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		turn(20);
	}

	/**
	 * Lets the background work the app still runs (its AsyncTasks, up to 20 s) finish and hand its results
	 * to the main thread, as DeviceRunner does at the end of each test.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		// Needs 10 quiet checks in a row (about 200 ms), so a task that queues another is not
		// taken for done. It gives up after 20 s.
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** The texts shown: the visible screen's, then the open dialog's and the latest toast. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		if (top == null) {
			return "(no screen)";
		}
		sb.append(visible().getClass().getSimpleName()).append(':');
		// The texts come from the whole top window, including the tab bar, while the name is the
		// visible activity's class.
		texts(top.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append(" | dialog:");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			sb.append(" | toast: ").append(toast);
		}
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// An invisible or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				sb.append(" [").append(text.toString().trim().replace('\n', ' ')).append(']');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), sb);
			}
		}
	}

	/** Saves what the screen shows (and an open dialog over it) as target/screens/NN-name.png. */
	public File screenshot(String name) {
		View root = top().getWindow().getDecorView();
		// At least 1×1, since createBitmap rejects a zero size before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			// The dialog is centred, with its offset clamped to 0 when it is larger than the
			// screen.
			canvas.translate(Math.max(0, (root.getWidth() - d.getWidth()) / 2),
					Math.max(0, (root.getHeight() - d.getHeight()) / 2));
			d.draw(canvas);
			canvas.restore();
		}
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
