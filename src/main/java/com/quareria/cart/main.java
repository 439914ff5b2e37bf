/*
 * Runs a full-screen kiosk cart screen that keeps the system bars hidden and builds the
 * QuareriaLogic that the layout switches lock on. It reads a stored device ID and, if none is
 * saved, shows a dialog to enter one; the dialog can also start an upgrade when pleaseupdate is
 * set. Once an ID is saved, or the dialog times out, a SubscribeThread is started and the customer
 * and merchant logos are loaded from a logo server. getServer asks a configurable server for the
 * socket host, merchant server, domain and latest version, and records whether this build is
 * older. On stop, on destroy and on any uncaught exception the logcat buffer is written to a file.
 */
package com.quareria.cart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.image.SmartImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends Activity {

	/**
	 * Taken from the runtime class, so a subclass would log under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * The preferences file holds device_id and the optional server overrides config_server,
	 * logo_server and files_server.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * 0 for the main layout, 1 video, 2 browser and 3 cart; switchSubjectVideo swaps the layout
	 * without changing it.
	 */
	public int currentView;
	private Dialog dialog1;
	private QuareriaLogic logic;
	private EditText editText ;
	/**
	 * "0000" is the default read when no ID is stored, and onCreate opens the ID dialog when it
	 * sees it.
	 */
	public String device_id;
	private Handler handler;
	
	public String server_version;
	public String download_version;
	public String merchant_server;
	public String domain;
	/**
	 * Set to true only by getServer and never reset here; it decides whether the upgrade button is
	 * shown and whether doUpgrade does anything.
	 */
	public boolean pleaseupdate = false;
	
	private boolean live;
    private Thread subscriberThread;
    SubscribeThread subscriber;
    /**
     * Raised by subscribe and doExit; each new SubscribeThread is given the current value.
     */
    int subscriberCount;
    
	/**
	 * Dumps the buffered log with "logcat -d", writes it to /sdcard/logs/log_<day>.txt and then
	 * clears the buffer, so the next dump holds only newer entries.
	 */
	public void writeLogcatToSd() {
        BufferedReader bufferedReader;
        String result;
        String line;

        result = "";
        line = "";
        
        try {
            // If the process cannot be started, result stays "" and an empty file is still written
            // below.
            Process process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder log = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
            }
            result = log.toString();

        } catch (IOException e) {
            //Handle Exception-logcat file not found ;)
        }
        Calendar c= Calendar.getInstance();
        // Day of month, 1 to 31, with no padding: on the 7th the file is log_7.txt. Names repeat
        // each month, and FileOutputStream without append overwrites the earlier file.
        int daydate = c.get(Calendar.DATE);
        String date = String.valueOf(daydate);

        try {

            File myDirectory = new File("/sdcard/logs/");
            myDirectory.mkdirs();
            String filename = "log_" + date + ".txt";

            File outputFile = new File(myDirectory, filename);
            FileOutputStream fOut = new FileOutputStream(outputFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(result);

            myOutWriter.close();
            fOut.close();
            Toast.makeText(getBaseContext(),"Done writing SD log",Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
        }
 

        try {
            // Clearing only after the write keeps the dumped lines from appearing again in the
            // next file.
            Process process = Runtime.getRuntime().exec("logcat -c");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }   //End Logcat
	
	/**
	 * Returns the manifest versionName, or "" if the lookup fails; isOlder reads "" as version 0.
	 */
	public String getVersion() {
		String v = "";
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pInfo.versionName;
		} catch (Exception e) {
		}
		return v;
	}
	// Fetch the socket server, merchant server, domain and latest version
	public String getServer(int state, int server) {
		// Builds the request from the config_server preference, or its default, plus the serial,
		// state and app version. A network or read failure returns one fixed host, a JSON failure
		// returns a different default, and only a full parse updates the fields and reloads the
		// logos.
		InputStream is = null;
		String result = "";
		try {
			// create HttpClient
			DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

			HttpPost httppost = new HttpPost(getSharedPreferences(PREFS_NAME, 0).getString("config_server", "https://config.vendor.example") + "/getServer?serial=" + server + "&state=" + state + "&androidVersion=" + getVersion());

			// add header
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("HTTP_USER_AGENT", "Kiosk Android Cart");

			HttpResponse response = null;
			// Execute HTTP Post Request
			response = httpclient.execute(httppost);			
			// receive a response
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// convert response to string
			BufferedReader file_buffer = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = file_buffer.readLine()) != null) {
				sb.append(line + "\n");
				Log.e(TAG, line);
			}
			result = sb.toString();
		} catch (Exception e) {
			return "na_sockets.vendor.example";
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception squish) {
			}
		}
		String socketsIp = "na2_sockets.vendor.example";
		try {
			//parse json data	
			JSONObject jObject = new JSONObject(result);
			// Keys are read in order, so if "version" is missing, merchant_server and domain
			// already hold the new values but pleaseupdate is not evaluated.
			socketsIp = jObject.getString("sockets_ip");
			merchant_server = jObject.getString("merchant_server");
			domain = jObject.getString("domain");
			server_version = jObject.getString("version");
			String appVersion = getVersion();
			// Compared numerically by part: "1.2" against "1.10" compares 2 with 10, so the update
			// flag is set.
			if (isOlder(appVersion, server_version)) {
				Log.e(TAG, "getVersion: " + appVersion);
				Log.e(TAG, "server_version: " + server_version);
				pleaseupdate = true;
			}
			// Logos are reloaded with clear=true because domain may just have changed.
			setQRCode(true);
			setCustomer(true);
			setMerchant(true);
			return socketsIp;
		} catch (JSONException e) {
			e.printStackTrace();
		    Log.e(TAG, result);
			return socketsIp;
		}				
	}
	
	// Compares dotted versions part by part; a part that is no number counts as 0
	static boolean isOlder(String version, String other) {
		String[] a = version.split("\\."), b = other.split("\\.");
		// Walks to the longer length and pads the missing parts with 0: "1.2" against "1.2.1"
		// compares 0 with 1 at index 2 and returns true. "1.2.0" against "1.2" is equal.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A part such as "2b" fails the digit check and counts as 0, not 2.
			long x = i < a.length && a[i].matches("\\d+") ? Long.parseLong(a[i]) : 0;
			long y = i < b.length && b[i].matches("\\d+") ? Long.parseLong(b[i]) : 0;
			// The first differing part decides; if every part is equal the result is false, so the
			// same version is never "older".
			if (x != y) return x < y;
		}
		return false;
	}
	
	/**
	 * currentView changes at once, but the layout swap is posted to the UI thread, so this may be
	 * called from any thread. The lock on logic is held only while posting.
	 */
	public void switchToVideoView() {
        this.currentView = 1;
        try {
			synchronized(logic) {			
				runOnUiThread(new Runnable() {
				    public void run() {
				    	setContentView(R.layout.video_view);
				    }
				});
			}        
        } catch (Exception e) {
         e.printStackTrace();
 		 Log.e(TAG, "Exception: switchVideo");
        }
    }

    public void switchBrowser() {
        this.currentView = 2;
        try {
			synchronized(logic) {	
				runOnUiThread(new Runnable() {
				    public void run() {
				    	setContentView(R.layout.browser_view);
				    }
				});
			}         	
        } catch (Exception e) {
         e.printStackTrace();
 		 Log.e(TAG, "Exception: switchBrowser");
        }
    }
    public void switchCart() {
        this.currentView = 3;
        try {
			synchronized(logic) {		
				runOnUiThread(new Runnable() {
				    public void run() {
				    	setContentView(R.layout.new_cart);
				    }
				});
			}        
        } catch (Exception e) {
         e.printStackTrace();
 		 Log.e(TAG, "Exception: switchCart");
        }
    }
	/**
	 * Interrupts the previous subscriber thread before starting a new one with the next count, so
	 * only the newest thread is meant to keep running.
	 */
	public void subscribe() {
		if (subscriber != null) {
		    subscriberThread.interrupt();
		}		

    	try {
    		// Incremented before construction, so the first subscriber gets 1, the second 2, and
    		// so on.
    		subscriberCount++;
    		subscriber = new SubscribeThread(logic, subscriberCount);
    	} catch (IOException e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception: initSettings1");
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception: initSettings2");
    	}
    	subscriberThread = new Thread(subscriber);
    	subscriberThread.start();
    }
    
	public void switchSubjectVideo() {
		try {
			synchronized(logic) {			
				runOnUiThread(new Runnable() {
				    public void run() {
				    	setContentView(R.layout.videosubject_view);
				    }
				});
			}        
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: switchVideo2");
		}
    }

	/**
	 * Shows the cart through logic, then starts the subscription. It is reached with a stored ID,
	 * or when the ID dialog times out.
	 */
	public void initSettings() {
		logic.showCart();
		 subscribe();
	}

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
			// requestWindowFeature must run before the first setContentView, as Android requires;
			// logic is created before any code that locks on it.
			super.onCreate(savedInstanceState);
			//Fullscreen
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_main);
			// initialize cart logic
			logic = new QuareriaLogic(this, getVersion());

			// Start playing default video on cart
			logic.setSubject(logic.currentSubject);
		
			// permitAll lifts StrictMode checks on this thread, so blocking work such as network
			// calls is not flagged on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		    .permitAll().build();
		StrictMode.setThreadPolicy(policy);
			
			// Covers every thread in the process, sending any uncaught throwable to
			// handleUncaughtException.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
				  handleUncaughtException(thread, e);
				}
			});
			
			View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			    @Override
			    public void onSystemUiVisibilityChange(int visibility) {
			        // When the fullscreen flag drops, for example because the user swiped the bars
			        // in, a zero-delay timer re-hides them. The timer cancels itself on its first
			        // run and posts the change back to the UI thread.
			        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
			        	try {
					          final Timer timer = new Timer();
					          timer.schedule(new TimerTask() {
					            @Override
					            public void run() {
					              timer.cancel();
					              runOnUiThread(new Runnable() {
					                public void run() {
					                	View decorView = getWindow().getDecorView();
							 			// Hide the status and navigation bars.
							 			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
							 			decorView.setSystemUiVisibility(uiOptions);
					                }
					              });
					            }
					          }, 0);
					        } catch (Exception e) {
					          e.printStackTrace();
					        }

			        }
			    }
			});		
			
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
			
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);	
				this.device_id = settings.getString("device_id", "0000");
			//Ask for a device ID while none is stored
			if ("0000".equals(device_id)){				
				handler= new Handler();
				// After 60000 ms, that is 60 seconds, a dialog still showing is closed and
				// initSettings runs with device_id still "0000". If the dialog was already closed,
				// dialog1 is null and nothing happens.
				handler.postDelayed(new Runnable(){
			 	    @Override
			 	    public void run() {
			 	    	Log.e(TAG, "handler.postDelayed");
			 			if (dialog1 != null ) {
			 				if (dialog1.isShowing()){
			 					initSettings();
			 				}
			 				dialog1.dismiss();
			 				dialog1 = null;
			 			}
			 	    }
			 	},60000);
			 	 dialog1 = new Dialog(this);
			 	    dialog1.setContentView(R.layout.custom_dialog);
			 	    dialog1.setTitle("Please Enter Device ID");
			 	    editText = (EditText) dialog1.findViewById(R.id.editText);
			 	    editText.setText(device_id);
			 	    Button save = (Button) dialog1.findViewById(R.id.save1);
					Button btnCancel = (Button) dialog1.findViewById(R.id.cancel1);
					btnCancel.setOnClickListener(cancelButtonListener1);
					Button btnUpgrade = (Button) dialog1.findViewById(R.id.upgrade1);
					btnUpgrade.setOnClickListener(upgradeButtonListener1);
					save.setOnClickListener(saveButtonListener1);
					// The upgrade button is visible only if getServer found a newer server version
					// before this point.
					if (!pleaseupdate) { btnUpgrade.setVisibility(View.INVISIBLE); } else { btnUpgrade.setVisibility(View.VISIBLE);}
					dialog1.show();				
			}
				else{
				initSettings();
				setQRCode(true);
				setCustomer(true);
				setMerchant(true);
			}
			ImageView customerLogo = (ImageView) this.findViewById(R.id.customerlogo);
			// Long press opens the system settings
			customerLogo.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
		          // setCustomer, called below, posts a runnable that sets a new long-click
		          // listener on this same view, which replaces this one once it runs.
		          startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS),0);
		          return true;
		      }
		    });
	//now on top	
			VideoView videoOverlay = (VideoView) findViewById(R.id.videoOverlay);
			if (videoOverlay != null ) { 
				try {
					// Places the overlay's surface above the activity window so the video draws
					// over other views.
					videoOverlay.setZOrderOnTop(true);   
				} 					catch (Exception e) {
			        e.printStackTrace();
            }
			}
			setQRCode(true);
			setCustomer(true);
			setMerchant(true);
			} catch (Exception e) {
			         e.printStackTrace();
		 		 Log.e(TAG, "Exception: onCreate");
		        }
			// Created outside the try, so onStart still has a client if the setup above threw.
			client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
			
    }


public void setQRCode(boolean clear) {
    }
/**
 * Starts a new instance in a new task, writes the log, then ends the process with status 1, so the
 * kiosk comes back after a crash.
 */
public void handleUncaughtException (Thread thread, Throwable e)
{
  e.printStackTrace();
  Intent intent = new Intent (this, main.class);
  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  startActivity (intent);
  Log.e(TAG, "Send Logcat Mail");
  writeLogcatToSd();
  System.exit(1);
}
	
	public void setCustomer(boolean clear) {
		try {
			// Uses the logo_server preference or its default; a domain not yet set by getServer is
			// rendered as "null" in the URL.
			final String customerImage = getSharedPreferences(PREFS_NAME, 0).getString("logo_server", "https://secure.logohost.example") + "/services/show_logo?domain=" + this.domain + "&device_id=" + this.device_id;
			final boolean clear2 = clear;
			synchronized(this){
				runOnUiThread(new Runnable() {
				    public void run() {
				    	try{

					    	SmartImageView myImage = (SmartImageView) findViewById(R.id.customerlogo);
					    	// Reloads only when nothing is drawn yet or a clear was asked for.
					    	if (myImage.getDrawable() == null || clear2 == true) {
					    		myImage.setImageUrl(customerImage);
					    	}
					    	
					    	
							//Long press opens the device ID dialog
					    	myImage.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View view) {
									handler= new Handler();
									handler.postDelayed(new Runnable(){
										 	    @Override
										 	    public void run() {
										 	    	Log.e(TAG, "handler.postDelayed");
													if (dialog1 != null ) {
														if (dialog1.isShowing()){
															initSettings();
											 			}
														dialog1.dismiss();
														dialog1 = null;
													}
										 	    }
									},60000);
							 	    dialog1 = new Dialog(main.this);
							 	    dialog1.setContentView(R.layout.custom_dialog);
							 	    dialog1.setTitle("Please Enter Device ID");
							 	    editText = (EditText) dialog1.findViewById(R.id.editText);
							 	    editText.setText(device_id);
							 	    Button save = (Button) dialog1.findViewById(R.id.save1);
									save.setOnClickListener(saveButtonListener1);
									Button btnCancel = (Button) dialog1.findViewById(R.id.cancel1);
									btnCancel.setOnClickListener(cancelButtonListener1);
									Button btnUpgrade = (Button) dialog1.findViewById(R.id.upgrade1);
									btnUpgrade.setOnClickListener(upgradeButtonListener1);
									if (!pleaseupdate) { btnUpgrade.setVisibility(View.INVISIBLE); } else { btnUpgrade.setVisibility(View.VISIBLE);}
									dialog1.show();
										 
				          return true;
				      }
				    });
					
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				    }
				});
			}        
		} catch (Exception e) {
			Log.e(TAG, "Exception: showImageCustomer");
			e.printStackTrace();
		}
	}
	
	public void setMerchant(boolean clear) {
		try {
			// Same host as the customer logo, but the query carries only the domain, not the
			// device ID.
			final String merchantImage = getSharedPreferences(PREFS_NAME, 0).getString("logo_server", "https://secure.logohost.example") + "/services/show_logo?domain=" + this.domain;
			final boolean clear2 = clear;
			synchronized(this){
				runOnUiThread(new Runnable() {
				    public void run() {
				    	try{
				    		SmartImageView myImage = (SmartImageView) findViewById(R.id.merchantlogo);
					    	if (myImage.getDrawable() == null || clear2 == true) {
					    		myImage.setImageUrl(merchantImage);
					    	}
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				    }
				});
			}        
		} catch (Exception e) {
			Log.e(TAG, "Exception: showImageMerchant");
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing here nulls dialog1, so the pending timeout does nothing and no subscription is
	 * started.
	 */
	public View.OnClickListener cancelButtonListener1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	try{
        		dialog1.dismiss();
        		dialog1 = null;        		
        		} catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: cancelButton1");
            }	
        }
    };
    
	//update button listener
	public View.OnClickListener upgradeButtonListener1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	try{
        		dialog1.dismiss();
        		dialog1 = null;
        		logic.setMessage("Downloading ...");
        		AsyncTask.execute(new Runnable() {
        		    @Override
        		    public void run() {
        		    	// Removes the dots from the server version: "1.10.2" becomes "1102",
        		    	// giving <files_server>/android/v1102.apk. This runs on the AsyncTask
        		    	// pool, off the UI thread.
        		    	download_version = server_version.replace(".", "");
        		    	System.out.println(download_version);
        		    	logic.installApp(getSharedPreferences(PREFS_NAME, 0).getString("files_server", "https://files.vendor.example") + "/android/v" + download_version + ".apk");
        		    }
        		});
    		} catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: upgradeButton1");
            }	
        }
    };
    
    /**
     * An empty entry is ignored and leaves the dialog open. Otherwise the ID is committed
     * synchronously, the dialog is closed, a subscription is started and the logos are reloaded;
     * logic.showCart is not called on this path.
     */
    public View.OnClickListener saveButtonListener1 = new View.OnClickListener(){  
    	 @Override
    	 public void onClick(View v){
    		 try{
    			 //Save the device ID
    			 System.out.println(editText.getText().toString());
    			 if (editText.getText().toString().length() > 0) {
    				 device_id = editText.getText().toString();
			   			  // We need an Editor object to make preference changes.
			   			 SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			   			 SharedPreferences.Editor editor = settings.edit();
			   			 editor.putString("device_id", device_id);
			   			 editor.commit();
			   			 
			   			dialog1.dismiss();
		        		dialog1 = null;
		        		subscribe();
		        		setQRCode(true);
		        		setCustomer(true);
		        		setMerchant(true);
    			 }
    		} catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: saveButton1");
            }	
    	 }//end onClick
    };//end saveButton
	 
	@Override        
	public boolean onCreateOptionsMenu(Menu menu) {                        
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);                
		return true;        
		}        
	@Override        
	public boolean onOptionsItemSelected(MenuItem item) {                
		try {
			int id = item.getItemId();		        
		    // The settings item is consumed and does nothing else.
		    if (id == R.id.action_settings) {                        
		    	return true;                
		    } 
		}catch (Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Exception: onOptionsItemSelected");
    	}
		return super.onOptionsItemSelected(item);        
		}
	
/**
 * Unlike the switch methods, this calls setContentView directly, so it must run on the UI thread.
 */
public void mainView() {
        
        this.currentView = 0;
        try {
        setContentView(R.layout.activity_main);   
        } catch (Exception e) {
         e.printStackTrace();
 		 Log.e(TAG, "Exception: mainView");
        }
    }

private GoogleApiClient client;

/**
 * Connects the indexing client and starts a view action; onStop ends the same action and
 * disconnects, so the two must stay paired.
 */
@Override
public void onStart() {
    super.onStart();
    client.connect();
    Action viewAction = Action.newAction(
            Action.TYPE_VIEW,
            "main Page",
            Uri.parse("http://host/path"),
            Uri.parse("android-app://com.quareria.cart/http/host/path")
    );
    AppIndex.AppIndexApi.start(client, viewAction);
}

@Override
public void onStop() {
    super.onStop();
    Log.e(TAG, "Send Logcat Mail");
    // onStop and onDestroy both dump the log; because the buffer is cleared each time, a later
    // write on the same day overwrites the file with only the newer lines.
    writeLogcatToSd();
    Action viewAction = Action.newAction(
            Action.TYPE_VIEW,
            "main Page",
            Uri.parse("http://host/path"),
            Uri.parse("android-app://com.quareria.cart/http/host/path")
    );
    AppIndex.AppIndexApi.end(client, viewAction);
    client.disconnect();
}
@Override
public void onDestroy() {
    super.onDestroy();
    Log.e(TAG, "Send Logcat Mail");
    writeLogcatToSd();
}

/**
 * Interrupts the subscriber, raises the count, finishes this activity and relaunches the package's
 * launch activity; with no launch intent it only finishes.
 */
public void doExit(int version) {
	
	if (subscriber != null) {
	    subscriberThread.interrupt();
	}
	subscriberCount++;

	    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.quareria.cart");
	
	    this.finish();
	    if (launchIntent != null)
	        startActivity(launchIntent);
	}

	public void doUpgrade(int version) {
		// Does nothing unless getServer has set pleaseupdate. The APK URL is built the same way as
		// in the upgrade button.
		if (pleaseupdate) {
			try {
				logic.setMessage("Upgrading Software...");
				AsyncTask.execute(new Runnable() {
				    @Override
				    public void run() {
				    	download_version = server_version.replace(".", "");
				    	System.out.println(download_version);
				    	logic.installApp(getSharedPreferences(PREFS_NAME, 0).getString("files_server", "https://files.vendor.example") + "/android/v" + download_version + ".apk");
				    }
				});
    		} catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: upgradeButton1");
            }	
		}
	}
}
