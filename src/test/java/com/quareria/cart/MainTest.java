/*
 * Drives main through CartFixture. Each test starts the cart with or without a saved device ID,
 * then checks what it shows, the requests it made to the HTTP server and the lines it sent on the
 * relay. The tests cover the heading and the connection line, the version comparison that asks for
 * an upgrade, re-hiding the system bars, the device-ID dialog's save, cancel and one-minute
 * timeout, the log written on stop, and recovery from an offline status and a lost socket.
 */
package com.quareria.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, the config fetch, the device-ID dialog and the log written on stop. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The rule runs before() and after() around every test, so each test gets fresh servers and a
	 * free port 9666.
	 */
	@Rule
	public CartFixture cloud = new CartFixture();

	private String text(int id) {
		return ((TextView) cloud.cart.findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(main.PREFS_NAME, 0);
	}

	@Test
	public void startsFullScreenConnectsAndShowsLogos() {
		main cart = cloud.connect();
		assertEquals("QuareRia 1.0", text(R.id.textView));
		assertTrue((cart.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(cloud.received.contains("key PUBLISH_DEVICE_42"));
		// The connection line is checked only after a ping has crossed the relay.
		cloud.awaitReceived("p");
		cloud.waitUntil(() -> text(R.id.textConnection).equals("Connected - Online 42 127.0.0.1"));
		// Online shows green 0xFF66CD00; the offline test below expects red 0xFFFF0000.
		assertEquals(0xFF66CD00, ((TextView) cart.findViewById(R.id.textConnection)).getCurrentTextColor());
		// The whole query string is asserted, device serial included, so a change in any parameter
		// fails here.
		assertTrue(cloud.requests.contains("/getServer?serial=42&state=3&androidVersion=1.0"));
		cloud.waitUntil(() -> ((ImageView) cart.findViewById(R.id.customerlogo)).getDrawable() != null
				&& ((ImageView) cart.findViewById(R.id.merchantlogo)).getDrawable() != null);
		assertTrue(cloud.requests.contains("/services/show_logo?domain=demo&device_id=42"));
	}

	@Test
	public void newerServerVersionAsksForUpgradeAndUpgradeInstallsIt() throws Exception {
		cloud.version = "2.0";
		// The fixture serves the server's version 2.0 as v20.apk, and the cart is expected to
		// fetch that name.
		cloud.files.put("v20.apk", "new apk".getBytes());
		// The old APK is deleted so the later read proves the file came from this download.
		new File("/sdcard/QuareRiaCart.apk").delete();
		main cart = cloud.connect();
		cloud.waitUntil(() -> text(R.id.textConnection).equals("Connected - Online 42 127.0.0.1 (please upgrade to 2.0)"));
		// A long click on the customer logo opens the device-ID dialog with the saved ID filled
		// in. The upgrade button is visible here, while a first start shows it invisible.
		cart.findViewById(R.id.customerlogo).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("42", ((EditText) dialog.findViewById(R.id.editText)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade1).getVisibility());
		dialog.findViewById(R.id.upgrade1).performClick();
		assertFalse(dialog.isShowing());
		// The install intent appears only after the download finishes off the main thread, so the
		// test polls for it.
		cloud.waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		Intent install = shadowOf(cart).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new apk", new String(Files.readAllBytes(new File("/sdcard/QuareRiaCart.apk").toPath())));
		assertEquals("Downloading ...", text(R.id.messageView));
	}

	@Test
	public void dottedServerVersionIsComparedPartByPart() {
		// 1.0.1 is newer than 1.0 only when the versions are compared part by part: 1=1, 0=0, and
		// then the extra 1 is greater than the missing part.
		cloud.version = "1.0.1";
		cloud.connect();
		cloud.waitUntil(() -> text(R.id.textConnection).equals("Connected - Online 42 127.0.0.1 (please upgrade to 1.0.1)"));
	}

	@Test
	public void barsShownAgainAreHiddenWithoutLeavingTimersRunning() {
		main cart = cloud.connect();
		long timers = CartFixture.timers();
		// Each dispatch of visibility 0 reports the bars as shown again. The wait requires both
		// hide flags to be set once more and no more Timer threads alive than before.
		for (int i = 0; i < 3; i++) {
			cart.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
		}
		cloud.waitUntil(() -> CartFixture.timers() <= timers
				&& cart.getWindow().getDecorView().getSystemUiVisibility() == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
	}

	@Test
	public void firstStartAsksForTheIdAndSavesOnlyATypedOne() {
		cloud.start(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.upgrade1).getVisibility());
		EditText id = (EditText) dialog.findViewById(R.id.editText);
		// An empty ID is refused: the dialog stays open and no device_id is stored.
		id.setText("");
		dialog.findViewById(R.id.save1).performClick();
		assertTrue(dialog.isShowing());
		assertNull(prefs().getString("device_id", null));
		id.setText("77");
		dialog.findViewById(R.id.save1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("77", prefs().getString("device_id", null));
		cloud.awaitReceived("key PUBLISH_DEVICE_77");
	}

	@Test
	public void cancelClosesTheDialogWithoutConnecting() {
		cloud.start(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel1).performClick();
		assertFalse(dialog.isShowing());
		assertNull(cloud.cart.subscriber);
	}

	@Test
	public void anOpenDialogClosesAfterAMinuteAndTheCartConnects() {
		cloud.start(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// After 59 s the dialog is still open; one more second closes it, and the cart then
		// connects as device 0000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		cloud.awaitReceived("key PUBLISH_DEVICE_0000");
	}

	@Test
	public void stopWritesTheLog() {
		// The log is named after the day of the month, for example log_7.txt on the 7th.
		File log = new File("/sdcard/logs/log_" + Calendar.getInstance().get(Calendar.DATE) + ".txt");
		log.delete();
		cloud.connect();
		// Only pause and stop run here; after() still needs the cart to stop its relay thread.
		cloud.controller.pause().stop();
		assertTrue(log.exists());
	}

	@Test
	public void offlineStatusShowsRedAndALostRelayIsReconnected() throws Exception {
		cloud.status = "status,offline";
		main cart = cloud.connect();
		cloud.awaitReceived("p");
		cloud.waitUntil(() -> text(R.id.textConnection).equals("Connected - Offline 42 127.0.0.1"));
		assertEquals(0xFFFF0000, ((TextView) cart.findViewById(R.id.textConnection)).getCurrentTextColor());
		cloud.status = "status,online";
		// received is cleared so the awaited subscription line must come from the new connection,
		// and closing the socket plays a lost relay.
		cloud.received.clear();
		cloud.cartSocket.close();
		cloud.awaitReceived("publish MEDIA_EVENTS_42 up");
		cloud.waitUntil(() -> text(R.id.textConnection).startsWith("Connected - Online 42"));
	}
}
