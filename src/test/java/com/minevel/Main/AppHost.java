package com.minevel.Main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import appserver.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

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

	/** Runs the main looper, the started services and activities, until nothing happens for a while. */
	@SuppressWarnings("unchecked")
	public void settle() {
		Object[] pendingCaller = null;
		long quietSince = System.currentTimeMillis(), end = quietSince + 30000;
		while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end) {
			boolean acted = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

	/** Draws a frame of the screen, as the display would, so that view animations run on. */
	private void frame() {
		Dialog dialog = dialog();
		for (View root : new View[] {current().getWindow().getDecorView(), dialog != null ? dialog.getWindow().getDecorView() : null}) {
			if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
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

	/** The dialog in front, if one shows. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The views the screen shows: the dialog's when one shows, else the activity's. */
	public View screen() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	/** The visible view showing the text, or null. */
	public View find(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the view showing the text (a row of a list is clicked as its list does), then settles. */
	public boolean tap(String text) {
		View view = find(screen(), text);
		if (view == null) return false;
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				settle();
				return true;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return true;
			}
			if (v.isClickable()) {
				v.performClick();
				settle();
				return true;
			}
		}
		view.performClick();
		settle();
		return true;
	}

	/** Presses back on the dialog or the activity in front, then settles. */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null) dialog.dismiss();
		else current().onBackPressed();
		settle();
	}

	/** The screen as text: each visible view with its class, id name and text. */
	public String text() {
		StringBuilder out = new StringBuilder(current().getClass().getSimpleName() + (dialog() != null ? " + dialog" : "") + "\n");
		text(screen(), 1, out);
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
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), depth + 1, out);
		}
	}

	/** Saves the screen (and the dialog in front, centred over it) as a PNG file. */
	public void picture(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawARGB(120, 0, 0, 0);
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
