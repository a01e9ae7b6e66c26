package com.belrivio.pp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part: starts the stand-in servers and the launcher activity, runs the steps of
 * -Dsteps (key:NAME text:WORD tap:X,Y wait:MS shot:NAME launch broadcast:ACTION notification:N),
 * follows the activities the app starts and finishes, runs the services it starts and stops, and
 * writes target/screen.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// The app's log goes to the console.
		ShadowLog.stream = System.out;
		StandInServers.start();
		install();
		start(launcher(launchIntent()));
		// An empty or unset property splits into one empty step, which is skipped.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (!step.isEmpty()) {
				run(step);
			}
		}
		shot("screen");
		System.out.println("Foreground activity: " + (top() == null ? "none" : top().getClass().getName()));
		System.out.println("Toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Notifications: " + shadowOf(nm).getAllNotifications());
	}

	/**
	 * What the system gives the app: a signing certificate (a test one here), media for
	 * Android's MediaPlayer (it logs the source, opens its URL when it prepares, see prepare, and
	 * shows its first frame 40 ms in), the shared storage (which the viewer allows the app to
	 * use), its services (see runServices) and the broadcasts its manifest's receivers take (the
	 * host does not register them by itself).
	 */
	static void install() {
		Application app = RuntimeEnvironment.getApplication();
		// Each test gets a new Application. The first call in a test resets the static state
		// below.
		if (installed == app) {
			return;
		}
		installed = app;
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Environment.getExternalStorageDirectory().mkdirs();
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The URL is read from the DataSource by reflection.
			String url = ReflectionHelpers.getField(source, "dataSource");
			Log.i("MediaPlayer", "setDataSource " + url);
			// A delay of -1 means the player does not prepare by itself. prepare reports the
			// result, and the day-long duration keeps playback from ending.
			ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, -1);
			media.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
			// Posted so that it runs after the app's prepareAsync. A player not preparing by then
			// gets no answer.
			new Handler(Looper.getMainLooper()).post(() -> prepare(media, url));
			return media;
		});
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("30820122")};
		services.clear();
		startsRun = 0;
		stopped.clear();
		try {
			// Every service the manifest names is created up front, and a bind is answered with
			// its onBind binder.
			for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
				createService(new ComponentName(service.packageName, service.name));
			}
			for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(receiver.packageName, receiver.name))) {
					// One receiver instance for each of its filters.
					app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance(), filter);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("the app's manifest names a component that cannot start", e);
		}
	}

	private static Application installed;

	/** The app's MediaPlayers: prepare finds the one that prepares a media. */
	private static final List<ShadowMediaPlayer> players = new ArrayList<>();

	/**
	 * As Android's media server does when the player that has the media prepares: opens its URL,
	 * then reports the player prepared, or an I/O error when it cannot be opened (refused, an HTTP
	 * error such as 404).
	 */
	private static void prepare(ShadowMediaPlayer.MediaInfo media, String url) {
		for (ShadowMediaPlayer player : players) {
			// The player is matched by the identity of the MediaInfo it was given.
			if (player.getMediaInfo() == media && player.getState() == ShadowMediaPlayer.State.PREPARING) {
				new Thread(() -> {
					// Opened off the main looper, so that a slow server does not hold the app's
					// main thread.
					boolean opened = opens(url);
					new Handler(Looper.getMainLooper()).post(() -> {
						// Unless the app has reset the player meanwhile.
						if (player.getMediaInfo() == media && player.getState() == ShadowMediaPlayer.State.PREPARING) {
							if (opened) {
								player.invokePreparedListener();
							} else {
								player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
							}
						}
					});
				}).start();
			}
		}
	}

	private static boolean opens(String url) {
		try {
			// A path without a scheme is a file.
			new URL(new URL("file:"), url).openStream().close();
			return true;
		} catch (IOException e) {
			Log.w("MediaPlayer", "cannot open " + url + ": " + e);
			return false;
		}
	}

	/** The app's services, one instance each: bound when the app binds, started and stopped by runServices. */
	private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startsRun;
	/** Services the app stopped that have not ended yet. */
	private static final Set<ComponentName> stopped = new HashSet<>();

	@SuppressWarnings("unchecked")
	private static void createService(ComponentName name) throws Exception {
		Intent intent = new Intent().setComponent(name);
		ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
		services.put(name, service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
	}

	/**
	 * The system's part for the services the app started or stopped since the last call: a stopped
	 * service ends once no connection is bound to it.
	 */
	static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> starts = shadowOf(app).getAllStartedServices();
		// The started-services list only grows. startsRun marks how far it has been delivered, so
		// each start runs once, and its start id is its position plus 1.
		for (; startsRun < starts.size(); startsRun++) {
			// A new start cancels a stop still waiting for the service's connections to go.
			stopped.remove(starts.get(startsRun).getComponent());
			services.get(starts.get(startsRun).getComponent()).startCommand(0, startsRun + 1);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			stopped.add(intent.getComponent());
		}
		// The service each connection is bound to, as Robolectric keeps it.
		Map<ServiceConnection, Object> targets = ReflectionHelpers.getField(
				shadowOf(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		Set<ComponentName> ending = new HashSet<>(stopped);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			// A connection that has no target removes null, which is in no set.
			ending.remove(targets.containsKey(connection) ? ReflectionHelpers.getField(targets.get(connection), "componentNameForBindService") : null);
		}
		for (ComponentName name : ending) {
			stopped.remove(name);
			// A service that ends takes its foreground notification with it.
			services.get(name).get().stopForeground(true);
			services.get(name).destroy();
			createService(name);
		}
	}

	private static Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	static Intent launcher(Intent launch) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		ActivityInfo activity = info.activityInfo;
		return launch.setClassName(activity.packageName, activity.name);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// The activity below is paused before the new one comes up, as the system does.
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(controller);
		controller.setup().windowFocusChanged(true);
		settle();
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper while background threads work, runs services, and follows started and finished activities. */
	private void settle() throws Exception {
		// At most ten rounds. A started activity ends it early, since its own start has settled
		// already.
		for (int round = 0; round < 10; round++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			frame();
			if (follow()) {
				return;
			}
		}
	}

	/** Follows the activities the app started and finished since the last call; true when one started (and settled). */
	private boolean follow() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Starts through the application and through the top activity are recorded apart.
		if (next == null && top() != null) {
			next = shadowOf(top()).getNextStartedActivity();
		}
		// A new task of the activity at the root of the app's task, which is in front, makes no second instance.
		boolean inFront = next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
				&& !stack.isEmpty() && stack.get(0).get().getComponentName().equals(next.getComponent());
		if (next != null && next.getComponent() != null && !inFront) {
			start(next);
			return true;
		} else if (next != null && next.getComponent() == null) {
			System.out.println("Opened outside the app: " + next);
		}
		// Top down, so that removing an entry leaves the lower indices as they are.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(i);
				// The result goes back to the activity that asked for it (or its fragment).
				if (i > 0 && shadowOf(done.get()).getResultIntent() != null) {
					shadowOf(stack.get(i - 1).get()).receiveResult(done.get().getIntent(),
							shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				done.pause().stop().destroy();
				// Only when the finished one was on top does the one below come back to the front.
				if (i == stack.size() && !stack.isEmpty()) {
					stack.get(stack.size() - 1).resume().windowFocusChanged(true);
				}
			}
		}
		return false;
	}

	private void run(String step) throws Exception {
		// The part after the first colon, or the whole step when it has none.
		String arg = step.substring(step.indexOf(':') + 1);
		Activity activity = top();
		if (step.equals("launch")) {
			// The viewer starts the app again from the launcher, a moment after leaving it.
			run("wait:1000");
			start(launcher(launchIntent()));
			return;
		}
		if (step.startsWith("broadcast:")) {
			// As the system sends it: to the manifest's receivers (install registered them).
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(arg));
		} else if (step.startsWith("notification:")) {
			press(Integer.parseInt(arg));
		} else if (activity == null && !step.startsWith("wait:")) {
			System.out.println("No activity for the step " + step);
			return;
		} else if (step.startsWith("key:")) {
			// Named without the prefix, as key:DPAD_CENTER.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
			View root = topWindow();
			if (!root.hasWindowFocus()) {
				// A dialog over the activity: the system gives it the focus when it shows.
				root.getViewRootImpl().windowFocusChanged(true);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Through the window's input stages, as the system sends keys, so focus moves too.
			root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (step.startsWith("text:")) {
			View focus = topWindow().findFocus();
			if (focus instanceof EditText) {
				((EditText) focus).append(arg);
				((EditText) focus).setSelection(((EditText) focus).length());
			}
		} else if (step.startsWith("tap:")) {
			String[] xy = arg.split(",");
			long now = SystemClock.uptimeMillis();
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			// The release comes 50 ms after the press, at the same point.
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else if (step.startsWith("wait:")) {
			// Steps of 100 ms, rounding up: wait:150 runs two steps, 200 ms.
			for (long left = Long.parseLong(arg); left > 0; left -= 100) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// As the system does meanwhile: the services and the activities the app starts.
				runServices();
				frame();
				follow();
			}
		} else if (step.startsWith("shot:")) {
			shot(arg);
		}
		settle();
	}

	/** The viewer presses action n (from 1) of the notification the app shows. */
	private static void press(int n) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			// The first notification with at least n actions is used.
			if (notification.actions != null && notification.actions.length >= n) {
				notification.actions[n - 1].actionIntent.send();
				return;
			}
		}
		System.out.println("No notification with the action " + n);
	}

	/** The window that has the keys: the foreground activity's, or a dialog over it. */
	private View topWindow() {
		View root = top().getWindow().getDecorView();
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// Windows listed after the activity's are above it. The last visible one gets the keys.
		for (int i = windows.indexOf(root) + 1; i < windows.size(); i++) {
			if (windows.get(i).isAttachedToWindow() && windows.get(i).getVisibility() == View.VISIBLE) {
				root = windows.get(i);
			}
		}
		return root;
	}

	/** A frame of the display: drawn, then freed. */
	private void frame() {
		Bitmap bitmap = draw();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/** Draws the foreground window and the dialogs over it (centred), as the display does at each frame. */
	private Bitmap draw() {
		if (top() == null) {
			return null;
		}
		View root = top().getWindow().getDecorView();
		// Kept at least 1 by 1, since a bitmap cannot have a zero side before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// When the root is not listed, indexOf gives -1, and the i >= 1 bound skips the dialogs.
		for (int i = windows.indexOf(root) + 1; i >= 1 && i < windows.size(); i++) {
			View window = windows.get(i);
			if (window.isAttachedToWindow() && window.getVisibility() == View.VISIBLE) {
				canvas.save();
				// Centred on the activity's frame.
				canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		// The canvas lets go of the pixels, so that recycling the bitmap frees them.
		canvas.setBitmap(null);
		return bitmap;
	}

	private void shot(String name) throws Exception {
		Bitmap bitmap = draw();
		if (bitmap == null) {
			return;
		}
		// The target directory must exist already.
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		bitmap.recycle();
	}
}
