package com.minevel.Main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.minevel.Views.ImageViewWithText;

import appserver.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Does the host's part for the program under Robolectric: launches com.minevel.Main as the
 * launcher would, runs the main looper, starts the services and follows the activities that the
 * app starts, and shows the screen as text and as a picture.
 */
public class AppHost {

	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Whether frames are drawn, so that view animations run to their end; off, they stay as started. */
	public boolean frames = true;
	/** For each activity started for a result: its caller, the request code and the intent. */
	private final HashMap<Activity, Object[]> callers = new HashMap<>();

	/** Launches Main with the launcher intent and waits until the first screen settles. */
	public Activity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		stack.add(Robolectric.buildActivity(Main.class, launch).setup());
		settle();
		return current();
	}

	/** Starts the server stand-in on the folder and then the program, and answers its push prompt "No". */
	public AppServer start(String folder) throws IOException {
		AppServer server = new AppServer(Integer.getInteger("appserver.port", 8089), new File(folder));
		launch();
		if (dialog() != null) back();
		return server;
	}

	/** The activity in front. */
	public Activity current() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) return activity;
		}
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * One step of the display: moves the clock on 50 ms, then runs at most 100 due tasks of the main
	 * looper, so that a task that posts itself again (a fling) still sees time pass and ends.
	 * @return whether a task was due before the clock moved
	 */
	private boolean step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean due = !looper.isIdle();
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
		return due;
	}

	/** Runs the main looper step by step, the started services and activities, until nothing happens for a while. */
	@SuppressWarnings("unchecked")
	public void settle() {
		Object[] pendingCaller = null;
		long quietSince = System.currentTimeMillis(), end = quietSince + 30000;
		while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end) {
			boolean acted = step();
			if (frames) frame();
			Intent next;
			while ((next = nextStarted(true)) != null) {
				acted = true;
				try {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
					Robolectric.buildService(cls, next).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					System.out.println("host: no service " + next);
				}
			}
			// An activity started for a result answers the activity in front.
			ShadowActivity.IntentForResult forResult = shadowOf(current()).getNextStartedActivityForResult();
			if (forResult != null) pendingCaller = new Object[] {current(), forResult.requestCode, forResult.intent};
			while ((next = nextStarted(false)) != null) {
				acted = true;
				if (next.getComponent() == null) {
					System.out.println("host: outside activity " + next);
					continue;
				}
				try {
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					stack.add(Robolectric.buildActivity(cls, next).setup());
					if (pendingCaller != null && ((Intent) pendingCaller[2]).filterEquals(next)) callers.put(stack.get(stack.size() - 1).get(), pendingCaller);
				} catch (ClassNotFoundException e) {
					System.out.println("host: no activity " + next);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (activity.isFinishing() && !activity.isDestroyed()) {
					stack.get(i).pause().stop().destroy();
					Object[] caller = callers.remove(activity);
					if (caller != null) {
						shadowOf((Activity) caller[0]).receiveResult((Intent) caller[2], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					}
					acted = true;
				}
			}
			if (acted) quietSince = System.currentTimeMillis();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Draws a frame of the screen and of each dialog, as the display would, so that view animations run on. */
	private void frame() {
		ArrayList<View> roots = new ArrayList<>();
		roots.add(current().getWindow().getDecorView());
		for (Dialog dialog : dialogs()) roots.add(dialog.getWindow().getDecorView());
		for (View root : roots) {
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				try {
					// The window's drawing time, which view animations read, moves on with the clock.
					Object info = field(View.class, "mAttachInfo").get(root);
					if (info == null) continue;
					field(info.getClass(), "mDrawingTime").setLong(info, SystemClock.uptimeMillis());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private Intent nextStarted(boolean service) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent next = service ? app.getNextStartedService() : app.getNextStartedActivity();
		for (int i = 0; next == null && i < stack.size(); i++) {
			next = service ? shadowOf(stack.get(i).get()).getNextStartedService() : shadowOf(stack.get(i).get()).getNextStartedActivity();
		}
		return next;
	}

	/** The dialogs that show, in the order they were last shown: the front one last. */
	public List<Dialog> dialogs() {
		ArrayList<Dialog> showing = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			showing.remove(dialog);
			if (dialog.isShowing()) showing.add(dialog);
		}
		return showing;
	}

	/** The dialog in front, if one shows. */
	public Dialog dialog() {
		List<Dialog> dialogs = dialogs();
		return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
	}

	/** The views the screen shows: the dialog's when one shows, else the activity's. */
	public View screen() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	/** The visible view showing the text, or null. */
	public View find(View view, String text) {
		return find(view, text, false);
	}

	/** The visible view (a clickable one, if clickable) showing the text, or null. */
	private View find(View view, String text, boolean clickable) {
		if (!view.isShown()) return null;
		if (text.equals(String.valueOf(shown(view))) && (!clickable || view.isClickable())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text the view shows: a TextView's, or the one an ImageViewWithText (a cover) draws over its image. */
	private static CharSequence shown(View view) {
		if (view instanceof TextView) return ((TextView) view).getText();
		return view instanceof ImageViewWithText ? ((ImageViewWithText) view).textView.getText() : "";
	}

	/**
	 * Taps the view showing the text (a button before a title of the same text) as a finger does: a
	 * down and an up at its centre, through its window, so that touch listeners, click listeners and
	 * list rows all get them; then settles. A step of the display first lays out what changed, as the
	 * screen shows it before a finger lands.
	 */
	public boolean tap(String text) {
		step();
		View view = find(screen(), text, true);
		if (view == null) view = find(screen(), text, false);
		if (view == null) return false;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		touch(x, y, x, y);
		return true;
	}

	/**
	 * Touches the window in front as a finger does, then settles: down at the first point (x, y
	 * pairs, in pixels of the window), moving through the ones between, up at the last.
	 */
	public void touch(float... points) {
		View root = screen();
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i], points[i + 1], 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
		settle();
	}

	/** Types the text into the first text field that the screen in front shows, then settles; false when it shows none. */
	public boolean type(String text) {
		EditText field = field(screen());
		if (field == null) return false;
		field.setText(text);
		settle();
		return true;
	}

	private static EditText field(View view) {
		if (!view.isShown()) return null;
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Hands the app a fix of the device's GPS at latitude, longitude, as the location service would, then settles. */
	public void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** Presses back on the dialog or the activity in front, then settles. */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null) dialog.dismiss();
		else current().onBackPressed();
		settle();
	}

	/** The screen as text: each visible view with its class, id name and text; of each dialog that shows, when any does. */
	public String text() {
		List<Dialog> dialogs = dialogs();
		StringBuilder out = new StringBuilder(current().getClass().getSimpleName() + " + dialog".repeat(dialogs.size()) + "\n");
		if (dialogs.isEmpty()) text(screen(), 1, out);
		for (Dialog dialog : dialogs) text(dialog.getWindow().getDecorView(), 1, out);
		return out.toString();
	}

	private void text(View view, int depth, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		Class<?> cls = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
		out.append("  ".repeat(depth)).append(cls.getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				out.append(" #").append(view.getId());
			}
		}
		if (shown(view).length() > 0) out.append(" \"").append(shown(view)).append('"');
		out.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), depth + 1, out);
		}
	}

	/** Saves the screen (and each dialog that shows, centred over it, the front one last) as a PNG file. */
	public void picture(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog dialog : dialogs()) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawARGB(120, 0, 0, 0);
			canvas.save();
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
