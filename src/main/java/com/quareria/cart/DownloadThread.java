/*
 * Downloads video files for the cart from a merchant server, working as a Runnable in one of two
 * modes. In list mode, set by the four-argument constructor, it posts to the server's getvideos
 * endpoint, reads a JSON array of videos and starts a new file-mode DownloadThread for each entry.
 * In file mode, set by the six-argument constructor, it streams src_path into a file under
 * /sdcard/. It reports progress and outcome through kserver.lastCommand while holding the kserver
 * lock, and after a successful write it posts state 0 to the videodownloaded endpoint.
 */
package com.quareria.cart;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThread implements Runnable {
		private final String TAG = getClass ().getSimpleName();
		/**
		 * Selects the branch taken in run; only the four-argument constructor sets it true.
		 */
		private boolean downloadAll = false;
		
		String src_path;
		String destinationFile;
		String domain;
		String serial;
		QuareriaLogic kserver;
		String merchant_server;
		
		/**
		 * List-mode constructor: src_path and destinationFile stay null here because each child
		 * thread gets its own pair from the server's list.
		 */
		DownloadThread(QuareriaLogic kserver, String merchant_server, String domain, String serial) throws FileNotFoundException, IOException, InterruptedException{
			this.kserver = kserver;
			this.domain = domain;
			this.serial = serial;
			this.merchant_server = merchant_server;
			this.downloadAll = true;
		}
		
		DownloadThread(QuareriaLogic kserver, String merchant_server, String domain, String serial, String src_path, String destinationFile) throws FileNotFoundException, IOException, InterruptedException
		{
			this.kserver = kserver;
			this.domain = domain;
			this.src_path = src_path;
			this.destinationFile = destinationFile;
			this.serial = serial;
			this.merchant_server = merchant_server;
		}
		
		private static void log(String message)
		{
			System.out.println(message);
		}
		
		/**
		 * Compares canonical paths, so ".." and links are resolved first. The trailing separator
		 * stops a sibling such as /sdcard2 from matching /sdcard. For example, "/sdcard/../etc/x"
		 * becomes "/etc/x", which lacks the prefix "/sdcard/" and fails. Any IOException counts as
		 * outside.
		 */
		private static boolean isInsideFolder(File base, File file)
		{
			try {
				String basePath = base.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				return filePath.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
		
		@Override
		public void run() {
			if (downloadAll == true){
				
				DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				HttpPost httppost = new HttpPost(merchant_server + "/media/getvideos?serial=" + serial + "&domain="+domain);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("HTTP_USER_AGENT" , "QuareRia Android Cart");
				String result = null;
				
		        InputStream is = null;
		        
		        
		        try{
		            // Any failure in the request or the read is swallowed and leaves result null.
		            HttpResponse response = httpclient.execute(httppost);      
		            HttpEntity entity = response.getEntity();
		
		            is = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                // Lines are rejoined with "\n", so the body keeps its line breaks.
		                sb.append(line + "\n");
		            }
		            
		            result = sb.toString();
		        }catch(Exception e){
		            
		        }finally{
		            try{if(is != null)is.close();}catch(Exception squish){}
		        }
		        
		        try {
					// the server returns a bare array; wrap it so it parses as an object
					result = "{\"videos\":" + result + "}";
					JSONObject jObject = new JSONObject(result);
					JSONArray videos = jObject.getJSONArray("videos");
					for (int i = 0; i < videos.length(); i++) {
						// Each entry needs string fields public_url and file_name; a missing one
						// throws inside the try and is logged.
						JSONObject json_video = videos.getJSONObject(i);
						DownloadThread d = null;
						try {
							d = new DownloadThread(kserver, merchant_server, domain, serial, 
										json_video.getString("public_url"), 
										json_video.getString("file_name")
									);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "Exception: download videos 1");
						}
						
						Thread t = new Thread(d);
						t.start(); // spawn thread
						
						try {
							// The 200 ms pause staggers thread starts. An interrupt is only
							// logged, and the loop goes on to the next entry.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, result);
				}
				
			} else {
			log("QuareRia Download Video Running");
			File test = new File("/sdcard/" + destinationFile);
			// String concatenation turns a null name into "/sdcard/null", so the null check is
			// what rejects it; names that escape /sdcard/ are rejected too.
			if (destinationFile == null || !isInsideFolder(new File("/sdcard/"), test)) {
				Log.e(TAG, "Invalid file name: " + destinationFile);
				synchronized(this.kserver){
					this.kserver.lastCommand("Error downloading");
				}
			} else if (test.exists()){
				log("File "+destinationFile+" exists");
			} else {
				URL url = null;
				// Collects failures from every stage below; later stages still run after an
				// earlier one fails.
				boolean allisOK = true;
				try{
					System.out.println("downloading");
					synchronized(this.kserver){
						this.kserver.lastCommand("downloading " + destinationFile);
					}
					url = new URL(src_path); 
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: downloadVideo1");
					allisOK = false;
				}
				InputStream input = null;
				try {
					// If the URL was malformed, url is null and the NullPointerException thrown
					// here is caught, marking failure.
					input = url.openStream();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: downloadVideo2");
					allisOK = false;
				}
				OutputStream output = null;
				int size = 0;
				try {
					// FileOutputStream creates the file or truncates an existing one.
					output = new FileOutputStream("/sdcard/"+ destinationFile);
					byte[] buffer = new byte[2048];
			        try {
						// Copies in chunks of up to 2048 bytes, and size holds the running total.
						// Reads of 2048, 2048 and 100 bytes print 2048, 4096 and 4196. A failed
						// write marks failure but the loop keeps reading.
						for (int length; (length = input.read(buffer)) != -1;) {
						  size += length; 
						  try {
							output.write(buffer, 0, length);
							System.out.println("writing : " + size);
						  } catch (IOException e) {
							e.printStackTrace();
							allisOK = false;
						  }
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: downloadVideo4");
						allisOK = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: downloadVideo3");
					allisOK = false;
				}
				
				// The input is closed before the output, and a failed close also marks the
				// download as failed.
				if (input != null){
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: downloadVideo5");
						allisOK = false;
					}
				}

				try {
					if (output != null) {
						output.close();
					}
					System.out.println("done writing");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: downloadVideo6");
					allisOK = false;
				}
				
				
				if(allisOK == false){
					// Deleting the partial file keeps the exists check from skipping this name on
					// a later run.
					test.delete();
					synchronized(this.kserver){
						this.kserver.lastCommand("Error downloading");
					}
				} else {
					// The server is told only after every stage succeeded.
					setState(0);
					synchronized(this.kserver){
						this.kserver.lastCommand("downloaded " + destinationFile + "!");
					}
				}
			}
			}
		}
		
		/**
		 * Posts the given state for destinationFile along with serial and domain. The response is
		 * read and discarded, and all errors are swallowed, so the caller never learns whether the
		 * report arrived.
		 */
		public void setState(int state){
	        DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
	        // Only the file name goes through Uri.encode; the other parameters are appended
	        // unchanged.
	        HttpPost httppost = new HttpPost(merchant_server + "/media/videodownloaded?serial=" + serial + "&state=" + state + "&domain=" + domain + "&fileName=" + Uri.encode(destinationFile));
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("HTTP_USER_AGENT" , "QuareRia Android Cart");
	        
	        InputStream is = null;
	        
	        
	        try{
	            HttpResponse response = httpclient.execute(httppost);      
	            HttpEntity entity = response.getEntity();
	
	            is = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        }catch(Exception e){
	            
	        }finally{
	            try{if(is != null)is.close();}catch(Exception squish){}
	        }
	        
		}
}
