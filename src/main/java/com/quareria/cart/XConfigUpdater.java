/*
 * Runs once: it POSTs the gzipped params string to url and reports the outcome to BusinessLogic. A
 * 200 reply records the current time as lastLiveDateTime and calls setNoInternetStatus2(true); any
 * other status or exception calls setNoInternetStatus2(false). xconfigIsUpdating is cleared at the
 * end, once either outcome has been handled.
 */
package com.quareria.cart;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class XConfigUpdater implements Runnable {
    String subdomain = "";
    int employer_id = 0;
    int callid = 0;
    String server = "";
    
    BusinessLogic kserver;
    String values[];
    private final String params;
    private String url;
    int location_id;
    
	XConfigUpdater(BusinessLogic kserver, String url,String params) throws FileNotFoundException, IOException, InterruptedException {
		super();
		this.kserver = kserver;
		this.url=url;
		this.params=params;
		
		
		
	}
	
	
	private static void log(String log) {
		System.out.println(log);
	}
	
	public void run() {
			
			synchronized(kserver) {
				kserver.log("QuareRia XConfig Updater is Executing");
				// Copied under the kserver lock; the request itself is sent to the url given to
				// the constructor.
				this.server=kserver.xcard_server;
			}

			 	BasicHttpParams basicHttpParams = new BasicHttpParams();

			 	//Next, set the timeout in milliseconds until a connection is established
			 	int timeout = 10000;
			 	// 10 s for both connecting and reading, half the limits WeightSender uses.
			 	HttpConnectionParams.setConnectionTimeout(basicHttpParams, timeout);

			 	//Next, set the socket timeout in milliseconds which is the timeout for waiting for data
			 	int socketTimeout = 10000;
			 	HttpConnectionParams.setSoTimeout(basicHttpParams, socketTimeout);

			 	//Now, create an instance of HttpClient
			 	HttpClient client = new DefaultHttpClient(basicHttpParams);

			try {
	        
				HttpPost request = new HttpPost(url);
				
				request.addHeader("accept", "application/json");
		
				
				  ByteArrayOutputStream out = new ByteArrayOutputStream();
			        
			        GZIPOutputStream gzipOut = null;
			        try {
			        	gzipOut = new GZIPOutputStream(out);
			            gzipOut.write(params.getBytes("UTF-8"));
			     } finally {
			          if (gzipOut != null) {
			              try {
			            	  // Closing writes the gzip trailer, so out holds a complete stream
			            	  // only after this.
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
			        

			        // Only exactly 200 counts as online; other 2xx codes are treated as failures.
			        if (status == 200) {
					        
			        synchronized(kserver) {
		                 
			        	// Both updates happen under one lock, so readers that also lock kserver
			        	// see the time and the status change together.
			        	kserver.lastLiveDateTime = new Date().getTime();
				        kserver.setNoInternetStatus2(true);
			        }
			        
				
	
					}
					else
					{
						log(response.getStatusLine().toString());
						synchronized(kserver) {
			                 
			        		kserver.setNoInternetStatus2(false);
			               
						}

					}
					
			} catch (Exception e) {
				log("xconfig updater:" + e.getMessage());
				
				log("\n2");
				
				log(e.getMessage());
				log("\n3");
				log(e.getLocalizedMessage());
				log("\n4");
				
				log("\n5");
				log(Arrays.toString(e.getStackTrace()));
				log("\n6");
				e.printStackTrace();
				
				synchronized(kserver) {
	                
	                // An exception anywhere from building the request to reading the status marks
	                // the connection as down.
	                kserver.setNoInternetStatus2(false);
	            
				}

			}
					finally {
			 	        client.getConnectionManager().shutdown();
			}
				
				synchronized(kserver) {
	                 // Cleared under the kserver lock after the client is shut down, on success
	                 // and failure alike.
	                 kserver.xconfigIsUpdating=false;
				}


	}
}
