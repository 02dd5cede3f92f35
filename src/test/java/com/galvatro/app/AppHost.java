/*
 * Drives the app's activities in Robolectric as the system would: start builds the activity an
 * intent names through an ActivityController and pushes it on a stack, unless its launch mode or
 * flags hand the intent to one already there. settle idles the main looper, starts whatever the
 * top activity asked for within the app's own package, and pops finished activities, passing each
 * result to the activity recorded as its requester. run and await move the looper clock in 50 ms
 * steps and settle after each one, so chains of starts and finishes are followed as they happen.
 * The stack is the only state; launch must come first because it sets up the activity thread and
 * the media provider.
 */
package com.galvatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays Android's part around the app in Robolectric: starts the activities that the app starts,
 * runs the main looper, and hands finished activities' results back to the one that asked.
 */
public class AppHost {
	/**
	 * One started activity: its controller, the activity that gets its result, the intent it was
	 * started with, and the request code, which is negative when no result is due (launch passes
	 * -1).
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity requester;
		Intent intent;
		int requestCode;
	}

	/**
	 * Started activities, oldest first, so the last entry is the top; settle removes any entry
	 * whose activity is finishing or destroyed.
	 */
	private final List<Entry> stack = new ArrayList<>();

	/** Starts the manifest's launcher activity, as the launcher does. */
	public Activity launch() {
		// Child activities (the main screen's tabs) are launched through the activity thread,
		// which needs its system context.
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		// Set only when unset, so a second launch in the same test keeps the context already
		// there.
		if (ReflectionHelpers.getField(thread, "mSystemContext") == null)
			ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
		Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
		Context c = RuntimeEnvironment.getApplication();
		// With no requester and code -1, the launcher activity's result is never delivered,
		// because settle delivers only for codes >= 0.
		return start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()), null, -1);
	}

	/** Starts the app as a returning user: past the loading screen, on the main screen's tabs. */
	public AMain launchMain() {
		// commit writes synchronously, so firstRun is false before the launcher activity reads the
		// preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences(A.xmlName, Context.MODE_PRIVATE)
				.edit().putBoolean("firstRun", false).commit();
		AMain main = (AMain) launch();
		// Gives the loading screen 1200 ms of looper time to hand over, and the settle calls
		// inside run follow that start; the cast above means the launched activity must already be
		// AMain.
		run(1200);
		return main;
	}

	/**
	 * Builds the activity and runs setup (create, start, postCreate, resume, visible), so the new
	 * activity becomes the top; Class.forName and package-manager lookup failures are rethrown as
	 * IllegalStateException, and the intent must name a component.
	 */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent, Activity requester, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			// The loop runs only for singleTask activities; it scans from the bottom, so the
			// oldest matching instance wins.
			for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
				if (cls.isInstance(stack.get(i).controller.get())) {
					// singleTask: the one instance comes to the front and gets the intent.
					for (int j = i + 1; j < stack.size(); j++)
						stack.get(j).controller.get().finish();
					// Activities above it are only marked finishing here; they stay on the stack,
					// and top() keeps returning them, until settle pops them and delivers their
					// results.
					stack.get(i).controller.newIntent(intent);
					return stack.get(i).controller.get();
				}
			}
			// On an empty stack top() is null and isInstance(null) is false, so the first start
			// never takes this branch.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && cls.isInstance(top())) {
				// Single top: the activity on top gets the intent.
				stack.get(stack.size() - 1).controller.newIntent(intent);
				return top();
			}
			Entry e = new Entry();
			e.intent = intent;
			// A tab of the main screen asks through its parent, and Robolectric drops which child
			// asked: the result goes to the tab shown, as the parent's LocalActivityManager routes it.
			Activity tab = requester instanceof ActivityGroup ? ((ActivityGroup) requester).getLocalActivityManager().getCurrentActivity() : null;
			// When the group shows no tab, the group itself gets the result.
			e.requester = tab != null ? tab : requester;
			e.requestCode = requestCode;
			stack.add(e);
			e.controller = Robolectric.buildActivity(cls, intent).setup();
			return e.controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Runs the looper for the given time, following started and finished activities. */
	public Activity run(long millis) {
		// t runs 0, 50, …, millis inclusive, so run(1200) idles 25 steps (1250 ms), one step more
		// than millis.
		long step = 50;
		for (long t = 0; t <= millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// Settling after every step catches starts and finishes while they happen, not only at
			// the end.
			settle();
		}
		return top();
	}

	/** Follows what the app did since the last call, until nothing is left to do. */
	public Activity settle() {
		// Repeats until a pass neither starts nor removes anything, because a removal can make the
		// requester start another activity and a new activity can finish at once.
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = top();
			// getNextStartedActivityForResult consumes the recorded request, so each one is
			// started only once.
			IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
			// Only intents that name a component in the app's own package are started; implicit
			// intents and other packages' activities are left alone.
			if (next != null && next.intent.getComponent() != null
					&& next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
				start(next.intent, top, next.requestCode);
				changed = true;
			}
			// Walks from the top down, so removing index i does not shift the entries still to be
			// visited.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				Activity a = e.controller.get();
				if (a.isFinishing() || a.isDestroyed()) {
					stack.remove(i);
					// An activity in a process of its own (android:process) ends that process in
					// onDestroy (A4WIFISeting calls System.exit), which here is the test's JVM: it is
					// only stopped.
					if (!a.isDestroyed() && ownProcess(a))
						e.controller.pause().stop();
					else if (!a.isDestroyed())
						e.controller.pause().stop().destroy();
					// A result goes back only when a request code >= 0 was given and the requester
					// is still alive; the code and data are read from the ended activity's shadow.
					if (e.requester != null && e.requestCode >= 0 && !e.requester.isDestroyed())
						shadowOf(e.requester).receiveResult(e.intent, shadowOf(a).getResultCode(),
								shadowOf(a).getResultIntent());
					changed = true;
				}
			}
		}
		return top();
	}

	private static boolean ownProcess(Activity a) {
		try {
			String p = a.getPackageManager().getActivityInfo(a.getComponentName(), 0).processName;
			// True when the activity's process name differs from the application's, as
			// android:process gives; a null name counts as the app's own process.
			return p != null && !p.equals(a.getApplicationInfo().processName);
		} catch (PackageManager.NameNotFoundException ex) {
			// An activity the package manager does not know is treated as running in the app's
			// process.
			return false;
		}
	}

	/**
	 * The newest entry's activity, which may already be finishing until settle pops it; null when
	 * the stack is empty.
	 */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Runs the app until done holds (at most 40 s), its clock kept with the real one that its sockets
	 * and the stand-ins go by; tells whether it holds.
	 */
	public boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// run(50) idles two 50 ms steps (t = 0 and t = 50), so each pass moves the looper clock
		// 100 ms for 50 ms of sleep; 800 passes bound the wait at about 40 s of sleep.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			run(50);
		}
		// Checked once more after the loop, so a condition met by the last pass still counts.
		return done.getAsBoolean();
	}

	/** Pulls the view down with the finger, as pull-to-refresh is used. */
	static void pull(View v) {
		// Every event shares one down time and event time, and the finger stays at x = 100.
		long t = SystemClock.uptimeMillis();
		// y = 0 sends the DOWN at 10; y = 40 to 800 sends 20 MOVEs from 50 to 810 in steps of 40.
		for (int y = 0; y <= 800; y += 40)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y + 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
	}

	/** The UDP sockets this process holds open: its descriptors that the kernel's UDP tables list. */
	static long udpSockets() {
		try {
			Set<String> udp = new HashSet<>();
			// Reads Linux's /proc tables, where field 9 of a row is the socket's inode; the header
			// row's tenth word makes a name that no descriptor links to.
			for (String table : new String[] { "/proc/self/net/udp", "/proc/self/net/udp6" })
				for (String row : Files.readAllLines(Paths.get(table)))
					udp.add("socket:[" + row.trim().split("\\s+")[9] + "]");
			long n = 0;
			// A descriptor counts when its link target, of the form socket:[inode], is one of the
			// names collected above.
			try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
				for (Path fd : fds)
					try {
						n += udp.contains(Files.readSymbolicLink(fd).toString()) ? 1 : 0;
					} catch (IOException e) {
						// closed while listed
					}
			}
			return n;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The live activity of the given class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		// Searched from the top, so the newest instance wins; finishing activities that settle has
		// not yet popped still count.
		for (int i = stack.size() - 1; i >= 0; i--)
			if (cls.isInstance(stack.get(i).controller.get()))
				return (T) stack.get(i).controller.get();
		return null;
	}
}
