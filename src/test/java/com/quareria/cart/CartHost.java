/*
 * Runs the cart against a real server for hand-driven sessions. run() writes the server into the
 * preferences and brings main up to visible. It then loops every 100 ms, advancing the main looper
 * by the same 100 ms, performing any new lines of the actions file, printing each activity the
 * cart started and printing a text dump of the screen only when the dump differs from the last
 * one. The loop ends when main finishes or the time limit passes; the activity is then torn down
 * and the log files are counted. screen, describe and row build the dump, and performActions and
 * find turn action lines into clicks and typed text.
 */
package com.quareria.cart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The phone's part: starts the cart under Robolectric, runs its main looper in step with the clock,
 * prints the screen whenever it changes and performs the user's actions appended to a file.
 * mvn -q test -Dtest=CartHost -Dcart.server=URL [-Dcart.device_id=ID] [-Dcart.actions=FILE] [-Dcart.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class CartHost {
	private main cart;
	/**
	 * The byte offset already consumed in the actions file, so each pass reads only the lines
	 * appended since the last one.
	 */
	private long actionsRead;

	@Test
	public void run() throws Exception {
		// Without properties the session uses a server on localhost port 8080 and lasts 600 s.
		String server = System.getProperty("cart.server", "http://127.0.0.1:8080");
		String deviceId = System.getProperty("cart.device_id");
		String actions = System.getProperty("cart.actions");
		long seconds = Long.parseLong(System.getProperty("cart.seconds", "600"));
		new File("/sdcard").mkdirs();
		android.content.SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(main.PREFS_NAME, 0).edit()
				.putString("config_server", server).putString("logo_server", server).putString("files_server", server);
		if (deviceId != null) {
			prefs.putString("device_id", deviceId);
		}
		prefs.commit();

		ActivityController<main> controller = Robolectric.buildActivity(main.class).create().start().resume().visible();
		cart = controller.get();
		// a phone starts with the music stream at a middle level
		((AudioManager) cart.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		String shown = "";
		long start = System.currentTimeMillis();
		while (!cart.isFinishing() && System.currentTimeMillis() - start < seconds * 1000) {
			Thread.sleep(100);
			// The looper clock moves by the same 100 ms that was slept, so delayed posts such as
			// the dialog timeout fire at about real-time pace.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (actions != null) {
				performActions(new File(actions));
			}
			// Drains every queued started intent, so each one is printed exactly once.
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				System.out.println("== started activity: " + started.getAction() + " " + started.getData() + " " + started.getType() + " " + started.getComponent());
			}
			String screen = screen();
			// Printing only on change turns the output into a log of screen changes.
			if (!screen.equals(shown)) {
				System.out.printf("== screen at %.1f s%n%s", (System.currentTimeMillis() - start) / 1000.0, screen);
				shown = screen;
			}
		}
		System.out.println("== main " + (cart.isFinishing() ? "finished" : "closed after " + seconds + " s"));
		controller.pause().stop().destroy();
		System.out.println("== stopped; log written as " + new File("/sdcard/logs").list().length + " file(s) in /sdcard/logs");
	}

	private void performActions(File file) throws Exception {
		// The file is checked on every pass, so it may be created after the session has started.
		if (!file.exists()) {
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(actionsRead);
			for (String line; (line = in.readLine()) != null; ) {
				// The offset is saved before the line is handled, so a line naming an unknown view
				// or one that throws is not read again.
				actionsRead = in.getFilePointer();
				// RandomAccessFile.readLine turns each byte into one char, so re-encoding as
				// ISO-8859-1 recovers the raw bytes and decoding them as UTF-8 restores non-ASCII
				// text. The limit of 3 keeps spaces in typed text: "type editText two words" gives
				// ["type", "editText", "two words"].
				String[] words = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim().split(" ", 3);
				// A one-word line looks up an empty name, which matches no view, so the line is
				// logged and skipped.
				View view = find(words.length > 1 ? words[1] : "");
				System.out.println("== action: " + line + (view == null ? " (no such view)" : ""));
				if (view == null) {
					continue;
				}
				// Unknown verbs on a found view do nothing; "type" expects the view to be a
				// TextView.
				if (words[0].equals("click")) {
					view.performClick();
				} else if (words[0].equals("longclick")) {
					view.performLongClick();
				} else if (words[0].equals("type")) {
					((TextView) view).setText(words.length > 2 ? words[2] : "");
				}
			}
		}
	}

	private View find(String name) {
		// Turns a resource entry name such as "save1" into the app's id for that name.
		int id = cart.getResources().getIdentifier(name, "id", cart.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is searched first because it sits over the activity, and the same id
		// can exist in both.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null ? view : cart.findViewById(id);
	}

	/**
	 * Volume and wake-lock state are part of the dump, so changes to them trigger a print even
	 * though no view shows them.
	 */
	private String screen() {
		StringBuilder out = new StringBuilder();
		describe(cart.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		AudioManager audio = (AudioManager) cart.getSystemService(Context.AUDIO_SERVICE);
		out.append("music volume: ").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).append('\n');
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		out.append("wake lock: ").append(lock != null && lock.isHeld() ? "held" : "not held").append('\n');
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		// Only views whose id has 0x7f as its top byte, the app's own resource ids, are printed;
		// framework views are skipped but their children are still walked.
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
			out.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ");
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				// The colour is masked to its RGB part, so 0xFF66CD00 prints as #66CD00.
				out.append('"').append(text.getText()).append('"')
						.append(String.format(" #%06X", text.getCurrentTextColor() & 0xFFFFFF));
			} else if (view instanceof ImageView) {
				out.append(((ImageView) view).getDrawable() != null ? "image shown" : "empty");
			} else if (view instanceof VideoView) {
				out.append("video ").append(shadowOf((VideoView) view).getVideoPath());
			} else if (view instanceof WebView) {
				out.append("page ").append(((WebView) view).getUrl());
			} else if (view instanceof ListView) {
				Adapter adapter = ((ListView) view).getAdapter();
				// The count covers every row in the adapter, while the lines below show only the
				// rows laid out as children.
				out.append(adapter == null ? 0 : adapter.getCount()).append(" row(s)");
				for (int i = 0; i < ((ListView) view).getChildCount(); i++) {
					out.append("\n    ");
					row(((ListView) view).getChildAt(i), out);
				}
			} else if (view.getBackground() != null) {
				out.append("background shown");
			}
			out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
		}
		// A list's children were already printed by row above, so they are not walked again.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Flattens one list row into its cells in layout order, for example "| 2 | Apple | 1.00 | 2.00
	 * | photo", walking nested groups depth first.
	 */
	private void row(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append("| ").append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ImageView) {
			out.append(((ImageView) view).getDrawable() != null ? "| photo " : "| no photo ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				row(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
