package com.quareria.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TLVParser on card reader answers made here, with the app's tag tables; IngenicoParse on its sample. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	private static final String HEADER = "5669564F746563683200" + "0200" + "0000";
	private static final String TRAILER = "000000";

	private static String hex(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			out.append(String.format("%02X", (int) c));
		}
		return out.toString();
	}

	private static TLVParser parse(String answer) {
		int[] got = new int[answer.length() / 2];
		for (int i = 0; i < got.length; i++) {
			got[i] = Integer.parseInt(answer.substring(2 * i, 2 * i + 2), 16);
		}
		return new TLVParser(RuntimeEnvironment.getApplication(), got, got.length);
	}

	@Test
	public void contactlessAnswerGivesKsnTrack1AndTrack2() {
		String track1 = hex("%B4111111111111111^DOE/JOHN^2512?");
		TLVParser tlv = parse(HEADER + "00"
				+ "FFEE12" + "0A" + "62994901230000000001"
				+ "9F39" + "01" + "07"
				+ "DFEF4D" + "08" + "4111111111111111"
				+ "FF8105" + String.format("%02X", track1.length() / 2) + track1
				+ TRAILER);
		assertTrue(tlv.contactless);
		assertEquals("62 99 49 01 23 00 00 00 00 01", tlv.printbuff(tlv.ksn));
		assertEquals("4111111111111111", tlv.track2);
		assertEquals(8, tlv.track2Length);
		assertEquals("B4111111111111111DOEJOHN2512?", tlv.track1);
	}

	@Test
	public void swipedAnswerWithALongCardDataTagGivesTrack1() {
		StringBuilder data = new StringBuilder(hex("0123456789A4111111111111111"));
		while (data.length() < 2 * 144) {
			data.append("20");
		}
		TLVParser tlv = parse(HEADER + "08" + "DFEE23" + "8190" + data + TRAILER);
		assertFalse(tlv.contactless);
		assertEquals("4111111111111111", tlv.track1);
	}

	@Test
	public void ingenicoCardReadKeepsTrack1AndTrack2ApartAndAnInvalidTrack2Out() {
		String track1 = "%B4111111111111111^DOE/JOHN^2512101?";
		String track2 = ";4111111111111111=2512101?";
		String rest = "\u001cFFFF6A916800C3E0006F0:4:0120:00815AE3\u0003j";
		IngenicoParse read = new IngenicoParse("41.M00000" + track1 + "\u001c" + track2 + rest);
		assertEquals(track1, read.RES_TRACK_1);
		assertEquals(track2, read.RES_TRACK_2);
		IngenicoParse noTrack2 = new IngenicoParse("41.M00010" + track1 + "\u001c" + rest);
		assertTrue(noTrack2.toJSON().contains("\"Track1Length\" : " + track1.length() + ",\"Track1Data\""));
	}

	@Test
	public void ingenicoMainParsesItsSample() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			IngenicoParse.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();
		assertTrue(printed.contains("RES_MASKED_PAN: FFFF6A916800C3E0006F"));
		assertTrue(printed.contains("\"Track1Length\" : 78,\"Track2Length\" : 39"));
		assertTrue(printed.contains("\"KSN\" : \"FF FF 6A 91 68 00 C3 E0 00 6F\""));
	}
}
