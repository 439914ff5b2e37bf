/*
 * Each test connects main to CartFixture and sends relay command lines through command, which
 * waits for the cart's OK and runs the UI work it posted. The test then polls the screen, files
 * under /sdcard, started intents, audio and wake-lock state until the command's effect shows. rows
 * renders a list adapter's rows as text for comparison, and sdcard prepares or clears the files a
 * test checks. The commands covered are the new and old cart's add, insert and remove, the texts,
 * clear, photo, background and browser, the downloads, play, clip and deletevideo, install and
 * upgrade, volume and screen, quit, and malformed lines.
 */
package com.quareria.cart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The relay's commands, each as the cart carries it out, and the relay lines it survives. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	@Rule
	public CartFixture cloud = new CartFixture();

	private String text(int id) {
		// The video and web views exist only after their commands, so a missing view returns null
		// and keeps a polled condition false instead of throwing.
		View view = cloud.cart.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** The rows that the list's adapter holds, as "quantity name price total". */
	private String rows(int listId) {
		ListView list = (ListView) cloud.cart.findViewById(listId);
		StringBuilder out = new StringBuilder();
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows are built from the adapter with no recycled view instead of being read from the
			// list's children, so rows that were never laid out still count.
			View row = adapter.getView(i, null, list);
			for (int id : new int[] {R.id.QUANTITY_CELL, R.id.NAME_CELL, R.id.PRICE_CELL, R.id.TOTAL_CELL}) {
				// Cells are joined by spaces and each row ends with ';', for example "1 Milk 0.99
				// 0.99;2 Apple 1.00 2.00;".
				out.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.TOTAL_CELL ? ";" : " ");
			}
		}
		return out.toString();
	}

	private static File sdcard(String name, String content) throws Exception {
		File file = new File("/sdcard/" + name);
		// The file is deleted first so a leftover from an earlier test cannot satisfy an
		// assertion; null content leaves no file at all.
		file.delete();
		if (content != null) {
			Files.write(file.toPath(), content.getBytes());
		}
		return file;
	}

	@Test
	public void newCartAddsInsertsOnTopAndRemoves() {
		main cart = cloud.connect();
		String photo = cloud.base + "/files/show_logo";
		// Fields after the verb are id, name, quantity, price, total and photo URL. insert puts
		// its row on top, and a later add with an existing id replaces that row in place (Apple 2
		// becomes 3, total 2.00 becomes 3.00).
		cloud.command("add,1,Apple,2,1.00,2.00," + photo);
		cloud.command("add,2,Pear,1,0.50,0.50," + photo);
		cloud.command("insert,3,Milk,1,0.99,0.99," + photo);
		cloud.waitUntil(() -> "1 Milk 0.99 0.99;2 Apple 1.00 2.00;1 Pear 0.50 0.50;".equals(rows(R.id.list)));
		// Each screen has its own number here: the new cart is 3, the old cart 0, the browser 2
		// and the video 1.
		assertEquals(3, cart.currentView);
		cloud.waitUntil(() -> ((ImageView) cart.findViewById(R.id.imageView)).getDrawable() != null);
		cloud.command("add,1,Apple,3,1.00,3.00," + photo);
		cloud.command("remove,2");
		cloud.waitUntil(() -> "1 Milk 0.99 0.99;3 Apple 1.00 3.00;".equals(rows(R.id.list)));
	}

	@Test
	public void oldCartAddsInsertsOnTopAndRemoves() {
		cloud.connect();
		String photo = cloud.base + "/files/show_logo";
		cloud.command("oldadd,1,Apple,2,1.00,2.00," + photo);
		cloud.command("oldadd,2,Pear,1,0.50,0.50," + photo);
		cloud.command("oldinsert,3,Milk,1,0.99,0.99," + photo);
		cloud.waitUntil(() -> "1 Milk 0.99 0.99;2 Apple 1.00 2.00;1 Pear 0.50 0.50;".equals(rows(R.id.CART)));
		assertEquals(0, cloud.cart.currentView);
		cloud.command("oldremove,2");
		cloud.waitUntil(() -> "1 Milk 0.99 0.99;2 Apple 1.00 2.00;".equals(rows(R.id.CART)));
	}

	@Test
	public void textsShowAndAnyOtherWordShowsAsTheCommand() {
		main cart = cloud.connect();
		cloud.command("subject,Hello");
		cloud.command("message,Welcome");
		cloud.command("blink,#FF0000,Sale");
		cloud.waitUntil(() -> "Sale".equals(text(R.id.textBlink)));
		assertEquals("Hello", text(R.id.textView));
		assertEquals("Welcome", text(R.id.messageView));
		assertEquals(0xFFFF0000, ((TextView) cart.findViewById(R.id.textBlink)).getCurrentTextColor());
		assertNotNull(cart.findViewById(R.id.textBlink).getAnimation());
		cloud.command("hello");
		cloud.waitUntil(() -> "hello".equals(text(R.id.textCommand)));
	}

	@Test
	public void clearEmptiesTheCartAndTexts() {
		cloud.connect();
		// A single space stands as the photo URL, so no image needs fetching.
		cloud.command("add,1,Apple,2,1.00,2.00, ");
		cloud.command("oldadd,2,Pear,1,0.50,0.50, ");
		cloud.command("subject,Hello");
		cloud.command("message,Welcome");
		cloud.command("clear");
		cloud.waitUntil(() -> "".equals(text(R.id.textView)) && "".equals(text(R.id.messageView)) && "".equals(rows(R.id.CART)));
		// After clear the old cart's screen, 0, is current, yet a following add still fills the
		// new cart's list.
		assertEquals(0, cloud.cart.currentView);
		cloud.command("add,3,Milk,1,0.99,0.99, ");
		cloud.waitUntil(() -> "1 Milk 0.99 0.99;".equals(rows(R.id.list)));
	}

	@Test
	public void browserPhotoAndBackgroundShow() {
		main cart = cloud.connect();
		String image = cloud.base + "/files/show_logo";
		cloud.command("photo," + image);
		cloud.waitUntil(() -> ((ImageView) cart.findViewById(R.id.imageView)).getDrawable() != null);
		cloud.command("background," + image);
		cloud.waitUntil(() -> cart.findViewById(R.id.relativeLayout).getBackground() != null);
		cloud.command("browser," + image);
		cloud.waitUntil(() -> cart.findViewById(R.id.webview) != null);
		assertEquals(image, shadowOf((WebView) cart.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(2, cart.currentView);
	}

	@Test
	public void downloadSavesTheFileAndReportsIt() throws Exception {
		File file = sdcard("a.mp4", null);
		cloud.files.put("a.mp4", "video a".getBytes());
		cloud.connect();
		cloud.command("download," + cloud.base + "/files/a.mp4,a.mp4");
		cloud.waitUntil(() -> "downloaded a.mp4!".equals(text(R.id.textCommand)));
		assertArrayEquals("video a".getBytes(), Files.readAllBytes(file.toPath()));
		assertTrue(cloud.requests.contains("/media/videodownloaded?serial=42&state=0&domain=demo&fileName=a.mp4"));
		sdcard("my clip.mp4", null);
		cloud.files.put("my clip.mp4", "clip".getBytes());
		// The URL carries the space as %20, and the download report is expected to send the file
		// name encoded the same way.
		cloud.command("download," + cloud.base + "/files/my%20clip.mp4,my clip.mp4");
		cloud.waitUntil(() -> "downloaded my clip.mp4!".equals(text(R.id.textCommand)));
		assertTrue(cloud.requests.contains("/media/videodownloaded?serial=42&state=0&domain=demo&fileName=my%20clip.mp4"));
	}

	@Test
	public void downloadOutsideSdcardOrOfAMissingFileFailsAndLeavesNoFile() throws Exception {
		// The name "../escape.mp4" would resolve outside /sdcard; the test expects an error and no
		// file written there.
		File outside = new File("/sdcard/../escape.mp4");
		outside.delete();
		File missing = sdcard("missing.mp4", null);
		cloud.files.put("escape.mp4", "x".getBytes());
		cloud.connect();
		cloud.command("download," + cloud.base + "/files/escape.mp4,../escape.mp4");
		cloud.waitUntil(() -> "Error downloading".equals(text(R.id.textCommand)));
		assertFalse(outside.exists());
		// "hello" resets the command text, so the second "Error downloading" wait cannot be met by
		// the first one.
		cloud.command("hello");
		cloud.waitUntil(() -> "hello".equals(text(R.id.textCommand)));
		cloud.command("download," + cloud.base + "/files/missing.mp4,missing.mp4");
		cloud.waitUntil(() -> "Error downloading".equals(text(R.id.textCommand)));
		assertFalse(missing.exists());
	}

	@Test
	public void downloadAllFetchesEveryListedVideo() throws Exception {
		File b = sdcard("b.mp4", null);
		File c = sdcard("c.mp4", null);
		cloud.files.put("b.mp4", "video b".getBytes());
		cloud.files.put("c.mp4", "video c".getBytes());
		cloud.connect();
		cloud.command("downloadAll");
		// 7 is the byte length of "video b" and of "video c".
		cloud.waitUntil(() -> b.length() == 7 && c.length() == 7);
		assertTrue(cloud.requests.contains("/media/getvideos?serial=42&domain=demo"));
	}

	@Test
	public void playClipAndDeleteVideo() throws Exception {
		File a = sdcard("a.mp4", "video a");
		sdcard("b.mp4", "video b");
		main cart = cloud.connect();
		// The baseline lets the second identical play add at most one Timer thread.
		long timers = CartFixture.timers();
		cloud.command("play,a.mp4!b.mp4");
		cloud.waitUntil(() -> cart.findViewById(R.id.video) != null
				&& "file:///sdcard/a.mp4".equals(shadowOf((VideoView) cart.findViewById(R.id.video)).getVideoPath()));
		assertEquals(1, cart.currentView);
		cloud.command("play,a.mp4!b.mp4");
		cloud.waitUntil(() -> CartFixture.timers() <= timers + 1);
		cloud.command("message,stop");
		cloud.command("clip,b.mp4");
		cloud.waitUntil(() -> cart.findViewById(R.id.video) != null
				&& "file:///sdcard/b.mp4".equals(shadowOf((VideoView) cart.findViewById(R.id.video)).getVideoPath()));
		cloud.command("deletevideo,a.mp4");
		cloud.waitUntil(() -> !a.exists());
	}

	@Test
	public void installSavesTheApkAndStartsItsInstall() throws Exception {
		File apk = sdcard("QuareRiaCart.apk", null);
		cloud.files.put("cart.apk", "apk".getBytes());
		main cart = cloud.connect();
		cloud.command("install," + cloud.base + "/files/cart.apk");
		cloud.waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		Intent install = shadowOf(cart).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/QuareRiaCart.apk", install.getData().toString());
		assertArrayEquals("apk".getBytes(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void upgradeInstallsTheServersVersion() throws Exception {
		File apk = sdcard("QuareRiaCart.apk", null);
		cloud.version = "2.0";
		cloud.files.put("v20.apk", "apk 2.0".getBytes());
		main cart = cloud.connect();
		cloud.command("upgrade");
		cloud.waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(cart).getNextStartedActivity().getType());
		assertArrayEquals("apk 2.0".getBytes(), Files.readAllBytes(apk.toPath()));
		assertEquals("Upgrading Software...", text(R.id.messageView));
	}

	@Test
	public void volumeAndScreen() {
		main cart = cloud.connect();
		AudioManager audio = (AudioManager) cart.getSystemService(Context.AUDIO_SERVICE);
		cloud.command("volume,up,3");
		// 7 + 3 = 10, then 10 - 5 = 5.
		cloud.waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 10);
		cloud.command("volume,down,5");
		cloud.waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
		cloud.command("screen,on");
		cloud.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
		cloud.command("screen,off");
		cloud.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void quitFinishesAndRelaunches() {
		main cart = cloud.connect();
		cloud.command("quit");
		cloud.waitUntil(cart::isFinishing);
		Intent relaunch = shadowOf(cart).getNextStartedActivity();
		assertEquals(main.class.getName(), relaunch.getComponent().getClassName());
		// As in after(), a ping wakes the relay thread so it can leave and free port 9666.
		cloud.toCart.println("p");
		cloud.waitUntil(() -> CartFixture.portFree(9666));
	}

	@Test
	public void badLinesDoNotStopTheConnection() {
		cloud.connect();
		// Each malformed line must still be answered with OK, since command waits for one; the
		// subject line then shows the connection is still working.
		cloud.command("add,1");
		cloud.command("remove,x");
		cloud.command("subject,still here");
		cloud.waitUntil(() -> "still here".equals(text(R.id.textView)));
	}
}
