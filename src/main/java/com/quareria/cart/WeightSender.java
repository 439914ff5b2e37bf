/*
 * Runs forever, once a second asking BusinessLogic for changed shelf data. When there is some, it
 * gzips the data and sends it by HTTP PUT to the config server's shelves endpoint, with account,
 * key, location and domain parameters. Server, domain and location are copied once, under the
 * kserver lock, when run starts. A 200 reply moves straight to the next cycle, another status
 * waits 5 s, and an exception waits 1.5 s.
 */
package com.quareria.cart;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class WeightSender implements Runnable {
  
	String domain = "";
  String server = "";
  String mserver = "";
  int location_id = 0;
BusinessLogic kserver;
int serial;
private final String QUARERIA_UPLOAD_ACCOUNT_ID;
private final String QUARERIA_UPLOAD_KEY;
private boolean updatedCellular;
	WeightSender(BusinessLogic kserver, int myserial) throws FileNotFoundException, IOException, InterruptedException {
		super();
		this.kserver = kserver;
		this.serial=myserial;
		
		// Read once from kserver.prop; getProperty gives null for a missing key.
		QUARERIA_UPLOAD_ACCOUNT_ID = kserver.prop.getProperty("QUARERIA_UPLOAD_ACCOUNT_ID");
		QUARERIA_UPLOAD_KEY = kserver.prop.getProperty("QUARERIA_UPLOAD_KEY");
		
	}
	
	
	/**
	 * Prints to standard output only, not to the BusinessLogic log.
	 */
	private static void log(String log) {
		System.out.println(log);
	}
	
	public void run() {
	
			synchronized(kserver) {
					kserver.log("QuareRia WeightSender is Running");
					// Overwrites the serial passed to the constructor with the one BusinessLogic
					// holds.
					serial=kserver.serial;
					server=kserver.config_server;
					mserver=kserver.merchant_server;
					domain=kserver.getdomain();
					location_id=kserver.get_location_id();
				
			}
			while (true) {
			  
				try {						
					// An interrupt is caught and printed, so it does not end the loop.
					Thread.sleep(1000);
				} catch(Exception e) {
					e.printStackTrace();
				}
				String send=null;
				synchronized(kserver) {
					send=kserver.getChangedShelves();
					
				}

				
				// A null result skips the request for this cycle.
				if (send == null) 
					continue;
				
				log("Got some weight changes....");
				log(send);
	
			 	BasicHttpParams basicHttpParams = new BasicHttpParams();

			 	//Next, set the timeout in milliseconds until a connection is established
			 	int timeoutConnection = 20000;
			 	// The connect and read timeouts are both 20 s, so a stalled server holds this
			 	// thread for up to about that long in each phase.
			 	HttpConnectionParams.setConnectionTimeout(basicHttpParams, timeoutConnection);

			 	//Next, set the socket timeout in milliseconds which is the timeout for waiting for data
			 	int timeoutSocket = 20000;
			 	HttpConnectionParams.setSoTimeout(basicHttpParams, timeoutSocket);

			 	//Now, create an instance of HttpClient
			 	HttpClient client = new DefaultHttpClient(basicHttpParams);

				
				try {
					String myserver=server + "/shelves/0?account_id=" + QUARERIA_UPLOAD_ACCOUNT_ID + "&location_id=" + location_id + "&key=" + QUARERIA_UPLOAD_KEY;
					myserver=myserver + "&domain=" + domain;
					HttpPut request = new HttpPut(myserver);
        
					request.addHeader("accept", "application/json");
		
			        ByteArrayOutputStream out = new ByteArrayOutputStream();
			        
			        GZIPOutputStream gzipOut = null;
			        try {
			        	gzipOut = new GZIPOutputStream(out);
			            gzipOut.write(send.getBytes("UTF-8"));
			     } finally {
			          // Closing the gzip stream writes its trailer, so toByteArray below must come
			          // after this to get a complete archive.
			          if (gzipOut != null) {
			              try {
			            	  gzipOut.close();
			              } catch (IOException ignore) {
			            	  
			              }
			          }   
			      }
			            
			        byte[] outByteArray = out.toByteArray();
	
			        ByteArrayEntity bae = new ByteArrayEntity(outByteArray);
			        
			        bae.setContentType("gzip/json");
			        request.setEntity(bae);
	
	
			        HttpResponse response = client.execute(request);
			    
			        int status = response.getStatusLine().getStatusCode();
			        
			        if (status == 200) {
				        // continue still runs the finally block, so the client is shut down on
				        // success too.
				        continue;
					
				}
				else
				{
					System.err.println(response.getStatusLine().toString());
					try {						
						// Backs off 5 s on a non-200 status before the next 1 s cycle.
						Thread.sleep(5000);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
			} catch (Exception e) {
				System.err.println("Weight Sender:" + e.getMessage());
				
				System.err.println("\n2");
				
				System.err.println(e.getMessage());
				System.err.println("\n3");
				System.err.println(e.getLocalizedMessage());
				System.err.println("\n4");
				System.err.println(e.getCause());
				System.err.println("\n5");
				System.err.println(Arrays.toString(e.getStackTrace()));
				System.err.println("\n6");
				e.printStackTrace();
				try {						
					Thread.sleep(1500);
				} catch(Exception ee) {
					ee.printStackTrace();
				}
				
			}
			 	finally {
			 	        // A new client is built and shut down on every cycle that has data.
			 	        client.getConnectionManager().shutdown();
			}	
		}
	}
}
