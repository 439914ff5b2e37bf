/*
 * Runs once on its own thread to send a status report. It wraps the caller's JSON fragment with
 * JVM memory figures, gzips it and POSTs it to the given URL. On a 200 reply it marks the internet
 * as up on the shared BusinessLogic and reads the JSON reply, gunzipping it if needed. When
 * server.qc differs from the stored QC result, it stores the new result and shows activation
 * screen 3. Exceptions from the request are swallowed, and sherpaIsUpdating is then cleared under
 * the BusinessLogic lock.
 */
package com.quareria.cart;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SherpaUpdater implements Runnable 
{
	BusinessLogic kserver;
	private String url;
	private int state;
	String subdomain="";
	int employer_id=0;
	int location_id;
	
	String[] values;
	
	private String somejson;
	
	private static void log(String s)
	{
		System.out.println(s);
	}
	
	SherpaUpdater (BusinessLogic kserver, String url, int state, String somejson) throws FileNotFoundException, IOException, InterruptedException
	{
		this.kserver=kserver;
		this.url=this.url=url;
		this.state=state;
		this.somejson=somejson;
	}
	int callid=0;
	@Override
	public void run() 
	{
		// somejson must be the inside of a JSON object, without braces and not empty, since a
		// comma follows it. For example, "a":1 becomes {"a":1,"freeMemory":...}.
		String json = "{"+somejson;
		
		json+=",\"freeMemory\":"+Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory(); 
		// maxMemory is sent as a quoted string. It is "no limit" when the JVM reports
		// Long.MAX_VALUE, and otherwise the byte count in quotes.
		json+=",\"maxMemory\": \""+ (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) +"\"";  
		json+=",\"totalMemory\":"+Runtime.getRuntime().totalMemory();
		
		json+=",\"runningProcesses\":"+0;

		json+=",\"diskSpace\":\"\"";
	    
	    json+="}";
		
	    try 
  		{
			 	log("UpdateSherpa url: " + url);
			 	log("UpdateSherpa json: " + json);
			 	
				BasicHttpParams httpParameters = new BasicHttpParams();				
				// Connecting and each socket read give up after 30 seconds. The resulting
				// exception is caught by the outer handler, so the report is simply lost.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				HttpClient client = new DefaultHttpClient(httpParameters);
		  		HttpPost httppost = new HttpPost(url);;
		  		
		  		httppost.addHeader("accept", "application/json");
    		    httppost.addHeader("Accept-Encoding", "gzip, deflate");
    		    
    		    // The request body is sent gzip-compressed
    		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	        GZIPOutputStream gos = null;
    	        try {
    	            gos = new GZIPOutputStream(baos);
    	            gos.write(json.getBytes("UTF-8"));
    	        } finally {
    	            // Closing the gzip stream writes its trailer into baos, so toByteArray must
    	            // run after this finally block, or the body would be cut short.
    	            if (gos != null) try { gos.close(); } catch (IOException ignore) {}
    	        }

    	        byte[] gzip = baos.toByteArray();
    	        
    	        ByteArrayEntity entity = new ByteArrayEntity(gzip);
    	        entity.setContentType("gzip/json");
    	        
    	        httppost.setEntity(entity);
    	       	
		  		HttpResponse response = client.execute(httppost);
		  		if(response.getStatusLine().getStatusCode() == 200)
				{
		  			System.err.println("Sherpa Updater:"+response.getStatusLine().toString());
		  			// The status flag and the qcpassed check run under the BusinessLogic lock, the
		  			// same lock the socket and serial threads take.
		  			synchronized(kserver)
		  			{
			  			kserver.setNoInternetStatus2(true);
			  			String result = "";
	    			 	try 
	    			 	{
	    			 		
	    			 		Header contentEncoding = response.getFirstHeader("Content-Encoding");
	    			 	    // The body is gunzipped only when the server sends Content-Encoding:
	    			 	    // gzip. Otherwise it is read as plain text.
	    			 	    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	    			 	        result=streamToString(new GZIPInputStream(response.getEntity().getContent()));
	    			 	    }
	    			 	    else
	    			 	 {
		    			 	HttpEntity entity1 = response.getEntity();
		    			 	result=EntityUtils.toString(entity1);
	    			 	}
	    	 		
		    	 		JSONObject jObject = new JSONObject(result);
		    	 		JSONObject someJsonObject;
		    	 		String result2;
		    	 		if(jObject.getString("server")!=null)
		    	 		{
			    	 		try
			    	 		{
			    	 			someJsonObject = jObject.getJSONObject("server");
			    	 			result2 = someJsonObject.getString("qc");
			    	 			// Any qc value other than "Passed" counts as not passed. If the
			    	 			// server object or the qc key is missing, an exception is thrown
			    	 			// and caught, and qcpassed is left as it was.
			    	 			boolean passed=result2.equals("Passed");
			    	 			// The screen is shown only when the result flips, not on every
			    	 			// report.
			    	 			if(kserver.qcpassed!=passed)
			    	 			{
			    	 				kserver.qcpassed=passed;
		    						kserver.showActivationScreen(3);
			    	 			}
			    	 				
			    	 		}
			    	 		catch(Exception e)
			    	 		{
			    	 		}
			    	 		
		    	 		}
	    			 	}
	    			 	catch(Exception e)
	    			 	{

	    			 	}
		  			}
		  			
		  			
				}
  		}
  		catch (Exception e) 
  		{
  		}
		
		synchronized(kserver)
		{
			kserver.sherpaIsUpdating=false;
		}
	    
	}
	
	
	/**
	 * Joins the lines with \n, so the result always ends with a newline and CR LF becomes LF. The
	 * stream is closed in every case, and a read error returns whatever text was read before it.
	 */
	private static String streamToString(InputStream inputStream) 
	{
		  String text = "";
		  try {
		    BufferedReader in =        new BufferedReader(          new InputStreamReader(inputStream, "UTF-8"));
		    String line;
		    StringBuilder sb = new StringBuilder();

		    try {
		      while ((line = in.readLine()) != null) {
		        sb.append(line).append("\n");
		      }
		    } catch (IOException e) {
		      System.err.println("Error while streaming to string: {}" + e);
		    } finally {
		      try {
		        inputStream.close();
		      } catch (IOException e) {
		      }
		    }
		    text = sb.toString();
		  } catch (UnsupportedEncodingException e1) {
		    e1.printStackTrace();
		    return null;
		  }
		  return text;
	}
	
	
	
}
