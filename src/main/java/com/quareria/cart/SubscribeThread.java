/*
 * Keeps a long-lived socket connection to a device server, reads comma-separated command lines
 * from it and applies each one to the cart and display state held by the shared QuareriaLogic
 * object. run loops until the thread is interrupted. Each pass rebinds a local server socket and
 * may reconnect, looking up the server address through the main activity and saving it in shared
 * preferences. It then sends subscription lines and a ping, and reads lines until the stream ends
 * or a read fails. Shared state is touched while holding the lock object's monitor, and view work
 * is posted with runOnUiThread. The gotData, gotDataCount and readtimeout flags decide whether the
 * next pass reconnects or keeps reading on the current socket.
 */
package com.quareria.cart;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SubscribeThread implements Runnable {
	
	/**
	 * Remote port used for every new connection to the resolved device_ip.
	 */
	int portNumber = 6379;

	
	/**
	 * Copied from lock.mymain on each reconnect and used both to resolve the server address and to
	 * build the subscription and status strings.
	 */
	String device_id;
	String device_ip = "";
	int serial;
	/**
	 * Set true once subscription lines are sent or any command line arrives, and cleared by either
	 * catch block; while false, each pass counts toward a forced reconnect.
	 */
	private boolean gotData = false;
	private boolean firstTimeOnline = true;
	/**
	 * True only after a 10 second read timeout, which makes the next pass skip reconnecting and
	 * ping on the existing socket instead.
	 */
	private boolean readtimeout;
	
	
	
	/**
	 * Both the shared state and the monitor every block here synchronizes on, so cart changes from
	 * this thread and reads from other threads do not interleave.
	 */
	QuareriaLogic lock;
	/**
	 * Generation number given at creation; once lock.mymain.subscriberCount no longer matches it,
	 * this thread closes its sockets and returns, so only the thread with the current number keeps
	 * handling commands.
	 */
	int subscriberCount;
	/**
	 * Only stores its arguments; no socket work happens until run is called on a thread.
	 */
	SubscribeThread(QuareriaLogic lock, int subscriberCount) throws FileNotFoundException, IOException, InterruptedException 
	{			
		this.lock = lock;
		this.subscriberCount = subscriberCount; 
	}
	
	private static void log(String s)
	{
		System.out.println(s);
	}
	
	@Override
	public void run()
	{
		log("QuareRia Socket Subscribe Thread is Running");   
		
		Socket echoSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		ServerSocket ss = null;
		int gotDataCount = 0;
	    while(!Thread.currentThread().isInterrupted())
	    {
	    	// The previous pass's ServerSocket is closed first, otherwise binding 9666 again in
	    	// the same process would raise BindException and end the program.
	    	if (ss!=null) {
		    	try {
					ss.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	    	}
	    	// Binding the local port guards against a second running instance
	    	try {
				ss = new ServerSocket(9666);
				} catch (BindException b){
				    System.out.println("Program already running thread");
					System.exit(0);
					return;
				}
			 catch (IOException e1) {
				e1.printStackTrace();
				System.exit(0);
				return;
			}
	    	
	    	try {
	    		// Counts passes without data: with three timeouts in a row gotDataCount goes 1, 2,
	    		// 3 and readtimeout stays true; on the fourth it reaches 4, is reset to 0 and
	    		// readtimeout is cleared, forcing a fresh connection.
	    		if (!gotData) 
				{
					gotDataCount++;
		    		if (gotDataCount>3)
					{
			    		gotDataCount = 0;
						readtimeout = false;
					}
				}

	    		// Reconnect path, taken on the first pass, after a non-timeout error, after the
	    		// stream ended, or after the forced reset above.
	    		if (!readtimeout) {
		    		
					
					// The old socket is closed before a new one replaces it, so each pass leaves
					// at most one open connection.
					if (echoSocket!=null) {
						echoSocket.close();
					}
				
					// Reading the id and resolving the address under the lock keeps them
					// consistent with the main activity; a non-numeric id makes parseInt throw
					// into the outer catch, which treats it as a non-timeout error.
					synchronized(lock) {
						device_id = lock.mymain.device_id;
	
						// Stores the resolved address under the key "device_ip" in the PREFS_NAME
						// preferences, committing synchronously.
						SharedPreferences.Editor editor = lock.mymain.getSharedPreferences(main.PREFS_NAME, 0).edit();
						device_ip = lock.mymain.getServer(3, Integer.parseInt(device_id));
						editor.putString("device_ip", device_ip);
						editor.commit();
				        System.err.println("Connecting with timeout to "+device_ip+"\n");
					}
						
					echoSocket = new Socket(device_ip, portNumber);					
					// A blocking read now throws SocketTimeoutException after 10 seconds, which
					// the outer catch tells apart from other I/O errors.
					echoSocket.setSoTimeout(10000);
					out = new PrintWriter(echoSocket.getOutputStream(), true);

			    	if (out != null)
					{
			            in = new BufferedReader(
			                               new InputStreamReader(
			                               echoSocket.getInputStream(),"UTF-8"));

						if (in != null)
						{
							System.err.println("Connected to "+device_ip + "\n");
							String status = "";
							try {
								// The first line is taken as a status report; if reading it fails,
								// the error is only printed and status stays "".
								status = in.readLine();
								
								} catch (Exception e) {
									e.printStackTrace();
								}
							
							System.err.println("Got Message: " + status + "\n"); 
							
							synchronized(lock) {
								// Generation check: a newer subscriber has been created, so this
								// thread stops instead of competing for the same commands.
								if (lock.mymain.subscriberCount != subscriberCount) {
									ss.close();
									echoSocket.close();
						    		return;
								}						
								// The label starts as Offline and is changed below only if the
								// status line says online.
								if (lock.mymain.pleaseupdate) {
									lock.setConnection("Connected - Offline "+device_id + " (please upgrade to " + lock.mymain.server_version+")");
								} else {
									lock.setConnection("Connected - Offline "+device_id);
								}
							}
							if (status.equals("status,online")) {
								synchronized(lock) {
									lock.online = true;
									if (lock.mymain.pleaseupdate) {
										lock.setConnection("Connected - Online "+device_id + " (please upgrade to " + lock.mymain.server_version+")");
									} else {
										lock.setConnection("Connected - Online "+device_id);
									}
								}	
							}
							if (status.equals("status,offline")) {
								synchronized(lock) {
									lock.online = false;
									if (lock.mymain.pleaseupdate) {
										lock.setConnection("Connected - Offline "+device_id + " (please upgrade to " + lock.mymain.server_version+")");
									} else {
										lock.setConnection("Connected - Offline "+device_id);
									}
								}	
							}

							log("Sockets listen PUBLISH_DEVICE_"+device_id);
							// For device_id "42" this sends "key PUBLISH_DEVICE_42" and then
							// "publish MEDIA_EVENTS_42 up"; autoflush on the PrintWriter pushes
							// each line out immediately.
							out.println("key PUBLISH_DEVICE_" + device_id);
							out.println("publish MEDIA_EVENTS_" + device_id + " up");
							
							gotData = true;
						} else {
							log("Could not connect to "+device_ip + "\n");
						}
					}
	    		}

	    		// out stays set after the first connection, so passes that skip reconnecting after
	    		// a timeout still reuse it for the ping and reads.
	    		if (out != null)
	    		{
	    			readtimeout = false;
					System.err.println("Sockets: Sending Ping");
					// A single "p" ping is sent on every pass before reading resumes.
					out.println("p");
					
					if (in!=null)
					{
						// Reads until readLine returns null when the peer closes; that leaves
						// readtimeout false, so the pass sleeps 5 seconds and the next one
						// reconnects.
						while ( true )
						{						
							String line = in.readLine();
							if ( line == null ) break;
							try
							{
								// Interruption is noticed here only after a line arrives, so a
								// quit request waits for the next line or for the loop condition
								// after a timeout.
								if ( Thread.currentThread().isInterrupted() )
								{
									log("QuareRia Socket Subscribe Thread is Quitting");
									ss.close();
									echoSocket.close();
									return;
								}
								
								// Any received line counts as data and resets the forced-reconnect
								// counter.
								gotData = true;
								gotDataCount = 0;
								
								log("Got Sockets:"+line+"\n");
								
								// The connection label is rewritten on every line, ending on
								// Online or Offline according to lock.online.
								synchronized(lock) {
									lock.setConnection("Connecting "+device_id+" "+device_ip);									
								}
								synchronized(lock) {
									if (lock.online) {
										if (lock.mymain.pleaseupdate) {
											lock.setConnection("Connected - Online "+device_id+" "+device_ip + " (please upgrade to " + lock.mymain.server_version+")");
										} else {
											lock.setConnection("Connected - Online "+device_id+" "+device_ip);
										}
									} else {
										if (lock.mymain.pleaseupdate) {
											lock.setConnection("Connected - Offline "+device_id+" "+device_ip + " (please upgrade to " + lock.mymain.server_version+")");
										} else {
											lock.setConnection("Connected - Offline "+device_id+" "+device_ip);
										}
									}
								}
								
								
									if (line.equals("status,online")) {
										synchronized(lock) {
											lock.online = true;
											if (lock.mymain.pleaseupdate) {
												lock.setConnection("Connected - Online "+device_id+" "+device_ip + " (please upgrade to " + lock.mymain.server_version+")");
											} else {
												lock.setConnection("Connected - Online "+device_id+" "+device_ip);
											}
										}	
									}
									if (line.equals("status,offline")) {
										synchronized(lock) {
											lock.online = false;
											if (lock.mymain.pleaseupdate) {
												lock.setConnection("Connected - Offline "+device_id+" "+device_ip + " (please upgrade to " + lock.mymain.server_version+")");
											} else {
												lock.setConnection("Connected - Offline "+device_id+" "+device_ip);
											}
										}	
									}
						
									
									// Every line other than "p" and "OK" is acknowledged with
									// "OK"; pings and acknowledgements get no reply, so the two
									// sides do not answer each other endlessly.
									if (!line.equals("p") && !line.equals("OK"))
									{
										System.err.println("Sockets: Sending OK");
										
										out.println("OK");
										
									}
									
									// Fields are split on commas, so no field can contain one;
									// "add,12,Milk,2,1.50,3.00,milk.png" gives seven fields, with
									// index 1 the product id.
									final String[] params = line.split(",");
									
									// The command name is passed to lastCommand before dispatch,
									// whether or not it matches any branch below.
									lock.lastCommand(params[0]);
									
									
									// The "old" variants call setNewCart(false) and the plain ones
									// setNewCart(true); the insert forms pass true as addProduct's
									// insert flag.
									if (params[0].equals("oldadd") || params[0].equals("oldinsert"))
									{
										synchronized(lock) {
											lock.setNewCart(false);
											Product p = new Product();
											// A non-numeric id or fewer than seven fields throws
											// here, and the inner catch skips only this line.
											p.setId(Integer.parseInt(params[1]));

											
											p.setName(params[2]);
											p.setQuantity(params[3]);
											p.setPrice(params[4]);
											p.setTotal(params[5]);
											
											p.setImageUrl(params[6]);
											addProduct(p, params[0].equals("oldinsert"));	
									
										}
									} else if (params[0].equals("add") || params[0].equals("insert"))
									{
										synchronized(lock) {
											lock.setNewCart(true);
											Product p = new Product();
											p.setId(Integer.parseInt(params[1]));

											
											p.setName(params[2]);
											p.setQuantity(params[3]);
											p.setPrice(params[4]);
											p.setTotal(params[5]);
											
											p.setImageUrl(params[6]);
											addProduct(p, params[0].equals("insert"));	
										}
									} else if (params[0].equals("oldremove"))
									{
										synchronized(lock) {
											lock.setNewCart(false);
											lock.removeProduct(Integer.parseInt(params[1]));
											// The Runnable runs later on the UI thread, after this
											// lock is released, so showCart sees the state as it
											// is at that time.
											lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 lock.showCart();
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("remove"))
									{
										synchronized(lock) {
											lock.setNewCart(true);
											lock.removeProduct(Integer.parseInt(params[1]));
											lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 lock.showCart();
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
									
										}
									} else if (params[0].equals("subject"))
									{
										
										// Copied into a final local so the posted Runnable can
										// capture it.
										final String text = params[1];
										
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 lock.setSubject(text);
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("message"))
									{
									
										final String text = params[1];
										
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 lock.setMessage(text);
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("blink"))
									{
										
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 // The second blink argument is optional and defaults
										        		 // to "".
										        		 if (params.length>2) {
												        	lock.setBlink(params[1], params[2]);
										        		 } else {
												        	lock.setBlink(params[1], "");
										        		 }
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("browser"))
									{
										
										final String text = params[1];											
										
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		lock.openBrowser(text);
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("clear"))
									{
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		lock.clearCart();
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
									} else if (params[0].equals("quit"))
									{
										// quit and upgrade call the main activity directly on this
										// thread, without the lock and without posting to the UI
										// thread.
										lock.mymain.doExit(1);
									} else if (params[0].equals("upgrade"))
									{
										lock.mymain.doUpgrade(1);
									} else if (params[0].equals("download"))
									{
										synchronized(lock) {
								        	lock.mymain.runOnUiThread(new Runnable() {
										         @Override
										         public void run () {
										        	 try {
										        		 lock.downloadVideo(params[1], params[2]);
										        	 } catch (Exception e) {
										        		 e.printStackTrace();
										        	 }
										         }
											});
										}
										

									} else if (params[0].equals("downloadAll"))
									{
										try {
										   		
										   		// The DownloadThread is built under the lock but
										   		// started outside it, so the download runs on its
										   		// own thread and does not hold the monitor.
										   		DownloadThread download = null;
												try {
													synchronized(lock) {
														download = new DownloadThread(lock, lock.mymain.merchant_server,lock.mymain.domain,lock.mymain.device_id);
													}
				
												} catch (IOException e) {
													e.printStackTrace();
													log("Exception: initSettings1");
												} catch (InterruptedException e) {
													e.printStackTrace();
													log("Exception: initSettings2");
												}
						
										   		new Thread(download).start();

										} catch (Exception e) {
											e.printStackTrace();
										}											

									} else if (params[0].equals("play"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															lock.setVideoLoop(params[1]);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}

									} else if (params[0].equals("clip"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															// A clip is played only when the line has a second
															// field.
															if (params.length>1) {
																lock.playClip(params[1]);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}

									} else if (params[0].equals("deletevideo"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															if (params.length>1) {
																lock.deleteVideo(params[1]);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}

									} else if (params[0].equals("install"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															lock.installApp(params[1]);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}

									} else if (params[0].equals("background"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															lock.setBackground(params[1]);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
										

									} else if (params[0].equals("photo"))
									{
										// photo reuses the display step of addProduct without
										// changing the cart contents.
										try {
											addPhoto(params[1]);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (params[0].equals("volume"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															lock.setVolume(params[1], params[2]);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									} else if (params[0].equals("screen"))
									{
										synchronized(lock) {
											lock.mymain.runOnUiThread(new Runnable() {
												@Override
												public void run () {
													if (params.length>0) {
														try {
															// Only the exact value "on" passes true; any other
															// value passes false.
															lock.setScreen(params[1].equals("on"));
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									} 
							} catch (Exception e1) {
								// A bad command is reported and reading goes on
								readtimeout = false;
								// Clearing gotData means that if the stream then ends or times out
								// before another good line, the next pass counts toward the forced
								// reconnect.
								gotData = false;
								e1.printStackTrace();
							}
						}
					}
	    			
	    		}
				} catch (Exception b) {

					// A timeout keeps readtimeout true, so the next pass reuses the socket; any
					// other error clears it, shows "Connecting" and leads to a reconnect after the
					// 5 second sleep.
					readtimeout = true;
					gotData = false;
					if (b instanceof SocketTimeoutException) {
				        System.err.println("Got 10 secs timeout, expected");
					} else {
					
						readtimeout = false;

						synchronized(lock) {
							lock.setConnection("Connecting "+device_id+" "+device_ip);									
						}
						System.err.println("Couldn't get I/O for the connection to server");
						
						System.err.println("Sockets:"+b.getMessage());
						System.err.println("\n2");
						System.err.println(b.getMessage());
						System.err.println("\n3");
						System.err.println(b.getLocalizedMessage());
						System.err.println("\n4");
						System.err.println(b.getCause());
						
					}
					
					
				}

	    		
	    		try 
				{
					// The sleep follows only non-timeout failures or an ended stream, spacing
					// reconnect attempts 5 seconds apart; after a timeout the loop re-pings at
					// once.
					if (!readtimeout) {
						System.err.println("It was an error other than timeout, lets sleep");
						Thread.sleep(5000);
					}
				} catch (Exception e) {
					System.err.println("Got unknown error here...");
				}

	    }


			
	    // Reached only when the loop condition finds the thread interrupted; the early returns
	    // above skip this message.
	    log("QuareRia Socket Subscribe Thread is Quitting");
	    
    
 	}

	/**
	 * Adds the product under the lock, then posts a redraw; the image is shown only when the
	 * trimmed URL is longer than 2 characters, so "a.b" (3) is shown while "" or "--" is not.
	 */
	private void addProduct(Product p, boolean insert) {
		synchronized(lock) {
			lock.addProduct(p, insert);

			final String img = p.getImageUrl();
			
			lock.mymain.runOnUiThread(new Runnable() {
				@Override
				public void run () {
					lock.showCart();
					if (img.trim().length()>2) {
						lock.showImage(img);

					}
				}
			});
		}
		
	}

	/**
	 * Same UI step as addProduct, redrawing the cart and showing the image when its trimmed URL is
	 * longer than 2 characters, but with no cart change.
	 */
	private void addPhoto(String img_url) {
		synchronized(lock) {

			final String img = img_url;
			
			lock.mymain.runOnUiThread(new Runnable() {
				@Override
				public void run () {
					lock.showCart();
					if (img.trim().length()>2) {
						lock.showImage(img);

					}
				}
			});
		}
		
	}
	
}
