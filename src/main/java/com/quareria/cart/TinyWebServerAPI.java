/*
 * Handlers that build response bodies for a small web server, each setting the static
 * TinyWebServer.CONTENT_TYPE just before it returns. facial_hf_recognize answers at once and hands
 * its parameters to a timer task. That task works out how many seconds ago the event happened,
 * from the "time" key or from a timestamp in a photo file name. If the event is under 10 seconds
 * old and no session is open, it either prompts for a card swipe or bumps businessLogic.sessionID
 * and unlocks the door. facial_hf_register starts the main activity through su, then bumps
 * sessionID and unlocks the door.
 */
package com.quareria.cart;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TinyWebServerAPI {

	private final BusinessLogic businessLogic;

	public TinyWebServerAPI(BusinessLogic a_businessLogic) {
		businessLogic = a_businessLogic;
	}

	

	/**
	 * Always returns a fixed HTML page and ignores its parameters.
	 */
	public String index(HashMap getParms) {
		TinyWebServer.CONTENT_TYPE = "text/html";
		return "<html><head><title>ShelfX</title>\n" +
		"  <script>\n" +
		"  \n" +
		"</script>\n" +
		"  \n" +
		"  </head><body style=\"text-align:center;margin-top: 5%;\" cz-shortcut-listen=\"true\" class=\"\">\n" +
		"    <h3>QuareRia Android Server</h3>\n" +
		"  </body></html>";

	}
	
	private HashMap gotParams;
	
	/**
	 * The parameters are handled on a java.util.Timer thread about 10 ms later, so the success
	 * reply says nothing about whether the door was opened.
	 */
	public String facial_hf_recognize(final HashMap getParms) {
		gotParams = getParms;

		try {
					final Timer t = new Timer();
					t.schedule(new TimerTask() {
						int count = 0;

						public void run() {
							// The task is scheduled to repeat every second, but it cancels its own
							// timer first, so it runs once.
							t.cancel();
							String personId = null;
							// -1 means no timestamp has been found yet; after that it holds whole
							// seconds since the event.
							long diff = -1;
							for (Object o : getParms.entrySet()) {
								Map.Entry pair = (Map.Entry) o;
								System.out.println(pair.getKey() + " = " + pair.getValue());
								if (pair.getKey().equals("personId")) {
									personId = (String) pair.getValue().toString();
									System.out.println("personId: " + personId);
								} else if (pair.getKey().equals("time")) {
									long time = Long.parseLong(pair.getValue().toString());
									diff = (new Date().getTime() - time) / 1000;
									System.out.println(diff + " seconds ago");
								} else if (pair.getKey().equals("User-Agent: okhttp/3.11.0path")) {
									//the photo path is URL-encoded, its file name is the capture timestamp:
									//%2Fstorage%2Femulated%2F0%2F163%2F20190612201204354272.jpg
									try {
										String path = URLDecoder.decode((String) pair.getValue().toString(), "UTF-8");
										System.out.println(path);
										// Splits the still-encoded value on %2F; the leading empty
										// piece puts the file name at index 5 for a path four
										// folders deep, and its first 17 chars are parsed as
										// yyyyMMddHHmmssSSS.
										String[] paths= pair.getValue().toString().split("%2F");
										String pathStr = paths[5];
										pathStr = pathStr.replace(".jpg","");
										long time = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(pathStr.substring(0, 17)).getTime();
										diff = (new Date().getTime() - time) / 1000;
										System.out.println("From photo: " + diff + " seconds ago");
									} catch (UnsupportedEncodingException | ParseException e) {
										e.printStackTrace();
									}
								} else if (pair.getKey().equals("path")){
									//path=%2Fstorage%2Femulated%2F0%2F163%2F20190612201021820456.jpg
									try {
										String path = URLDecoder.decode((String) pair.getValue().toString(), "UTF-8");
										System.out.println(path);
										String[] paths= path.split("/");
										String pathStr = paths[5];
										pathStr = pathStr.replace(".jpg","");
										System.out.println(pathStr);
										// A time already taken from another key wins, and the file
										// name is used only while diff is still -1; which key
										// comes first depends on the HashMap's iteration order.
										if (diff != -1) continue;
										long time = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(pathStr.substring(0, 17)).getTime();
										diff = (new Date().getTime() - time) / 1000;
										System.out.println("From photo 2: " + diff + " seconds ago");
									} catch (UnsupportedEncodingException | ParseException e) {
										e.printStackTrace();
									}
								}
							}
							// Accepts events 0 to 9 seconds old: 9999 ms gives 9 and passes, while
							// 10000 ms gives 10 and is ignored.
							if (diff > -1 && diff < 10) {
								// The session check and the sessionID increment happen under one
								// lock on businessLogic.
								synchronized (businessLogic) {
									if (!businessLogic.IsinSession()) //no session means the door is not opened.
									{


										// A personId of STRANGERBABY gets a registration prompt
										// and no unlock.
										if (personId.equals("STRANGERBABY")) {
											businessLogic.sendMessageToFacialHF(businessLogic.messages_publish.getString("KEY_PLEASE_SWIPE_YOUR_CREDIT_CARD_TO_REGISTER"));
										}
										else {
											businessLogic.mymain.speak(businessLogic.messages_publish.getString("KEY_WELCOME"), 22);
											businessLogic.sessionID++;
											businessLogic.unlock_door(26, true, false, false, null, personId, "");//personId means facial hf got personId
											businessLogic.sendMessageToFacialHF(businessLogic.messages_publish.getString("KEY_PLEASE_OPEN_THE_DOOR"));

										}
									}

								}
							}


						}
					}, 10, 1000);//1s
		}
			catch (Exception e) {
			e.printStackTrace();
		}

		// CONTENT_TYPE is static on TinyWebServer, so each handler sets it right before returning
		// its body.
		TinyWebServer.CONTENT_TYPE = "application/json";
		return "{\"result\":1,\"success\":true}";
	}

	/**
	 * Takes personId from the parameters (null if absent), starts the main activity through su and
	 * waits for that command to exit. It then bumps sessionID and unlocks the door without
	 * checking for a session; a failed su call is only logged.
	 */
	public String facial_hf_register(HashMap getParms) {
		String personId = null;
		for (Object o : getParms.entrySet()) {
			Map.Entry pair = (Map.Entry) o;
			System.out.println(pair.getKey() + " = " + pair.getValue());
			if (pair.getKey().equals("personId")) {
				personId = (String) pair.getValue().toString();
				System.out.println("personId: " + personId);
			}
		}
		try {
			java.lang.Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", "am start -n com.quareria.cart/com.quareria.cart.main"});
			su.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		businessLogic.sessionID++;
		businessLogic.unlock_door(27, true, false, false, null, personId, "");//personId means facial hf got personId

		TinyWebServer.CONTENT_TYPE = "application/json";
		return "{\"result\":1,\"success\":\"ture\"}";
	}

}
