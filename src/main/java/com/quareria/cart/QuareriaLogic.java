/*
 * Drives a display screen from text commands: each public method stores the value it was given and
 * queues a UI-thread runnable on the `main` activity that applies it to a view. The `current*`
 * fields and `lastImage` cache what was last shown, so video playback and `clearCart` can put the
 * same text, blink, image and background back after a view switch. A cart is kept in one of two
 * forms, chosen by `newCart`: `productList`, or the parallel `cart` and `mylist`. `addProduct` and
 * `removeProduct` edit the chosen form, and `showCart` binds it to a list view. Videos are played
 * from `/sdcard`, and `videoRunning` and `playingVideoLoop` coordinate single plays, `stopVideo`
 * and the one-second loop timer.
 */
package com.quareria.cart;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.image.SmartImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuareriaLogic {
	/**
	 * Log tag for every log call in this class except those in `installApp`, which uses its own
	 * literal tags.
	 */
	private final String TAG = this.getClass().getSimpleName();
	public boolean online;
	/**
	 * `cart` and `mylist` are parallel lists: `mylist.get(i)` holds the display map for
	 * `cart.get(i)`. Both are removed from and inserted into at the same index so the rows stay
	 * aligned.
	 */
	ArrayList<Product> cart=new ArrayList<Product>();
	public main mymain = null;
	/**
	 * Set true in `onPrepared` once playback has started. Set false by completion, by error, and
	 * by the runnable that `stopVideo` queues. Callers read it to decide whether to stop video
	 * first, and the loop timer waits while it is true.
	 */
	boolean videoRunning = false;
	/**
	 * Gates the loop timer. `setMessage`, `addProduct`, `removeProduct`, `showCart`, `clearCart`
	 * and `stopVideo` set it false, and the next timer tick then cancels the timer.
	 */
	private boolean playingVideoLoop;
	/**
	 * File names for the loop, split from the string given to `setVideoLoop`. `currentVideo` is
	 * the index of the next one to play.
	 */
	List<String> videos;
	int currentVideo=0;
	private Timer videoTimer;
	/**
	 * These caches hold the last text passed to each setter, so `playClip`, `playVideo` and the
	 * completion listener can re-apply them after the view changes.
	 */
	public String currentSubject="";
	public String currentMessage="";
	public String currentBlink="";
	public String currentColor="";
	public String currentConnection="";
	public String currentCommand="";
	/**
	 * Bitmap fetched by `setBackground`, reused by `clearCart` and by clip completion to restore
	 * the layout background. It stays null until `setBackground` runs, and is null after a failed
	 * download.
	 */
	public Bitmap myBackgroundImage=null;
	/**
	 * `map` is replaced with a fresh map for each product added. `mylist` is the data behind the
	 * `SimpleAdapter` that `showCart` builds.
	 */
	HashMap<String, String> map = new HashMap<String, String>();
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	private ListView listView;
	private CustomListAdapter adapter;
	private boolean blinking;
	private String lastImage="";
	/**
	 * The subject starts as "QuareRia " plus the version, e.g. version "2.1" gives "QuareRia 2.1".
	 * It is only stored here; no view is touched.
	 */
	public QuareriaLogic(main newmain,String version)
	{
		super();
		mymain = newmain;
		currentSubject= "QuareRia " + version;
	}
	/**
	 * Selects the cart form. True uses `productList`, `switchCart` and a `CustomListAdapter` on
	 * `R.id.list`. False uses `cart`/`mylist`, `mainView` and a `SimpleAdapter` on `R.id.CART`.
	 */
	public boolean newCart=false;
	private List<Product> productList = new ArrayList<Product>();
	
	/**
	 * The flag is read when each queued runnable runs, not when a cart method is called, so
	 * changing it while runnables are pending affects them.
	 */
	public void setNewCart(boolean newValue)
	{
		if (newValue==true)
		{
			newCart=true;
		} else
		{
			newCart=false;
		}
	}
	
	/**
	 * Holds the lock taken by `setScreen(true)` so that `setScreen(false)` can release it.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * The bitmap is fetched with a blocking network read before the layout lookup, so this call
	 * takes as long as the download.
	 */
	public void setBackground(String url)
	{
		myBackgroundImage=getBitmapFromURL(url);
		RelativeLayout rLayout = (RelativeLayout) mymain.findViewById(R.id.relativeLayout);
		if (rLayout != null) {
			Drawable dr = new BitmapDrawable(myBackgroundImage);
			rLayout.setBackgroundDrawable(dr);
		}
	}
	
	/**
	 * Opens an HTTP connection and decodes the response body into a bitmap. A malformed URL or any
	 * other `IOException` gives null, and `BitmapFactory` also returns null for a body that is not
	 * a decodable image.
	 */
	public Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * The subject is cached at once, while the view update runs later on the UI thread. Each
	 * update also calls `setCustomer(false)` on the activity.
	 */
	public void setSubject(String msg)
	{
		try {
			currentSubject=msg;
			final String text=msg;
			// The lock covers only the posting of the runnable; the runnable itself runs on the UI
			// thread after the lock is released.
			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
			            TextView textView = (TextView) mymain.findViewById(R.id.textView);
			            Typeface custom_font = Typeface.createFromAsset(mymain.getAssets(),
			            "fonts/nasalization-rg.ttf");
			            textView.setTypeface(custom_font);
			            if (textView != null) {
							textView.setText(text);
						}
			            mymain.setCustomer(false);
		    		}
		    	});
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: setSubject");
		}
	}
	/**
	 * Stops the loop and any running video before writing the message. The runnable that returns
	 * to the main view is queued before the text runnable, and the UI thread runs posted runnables
	 * in order, so the text is set after the view switch.
	 */
	public void setMessage(String msg)
	{
		Log.e(TAG,"setMessage: "+msg);
		currentMessage=msg;
		try {
			playingVideoLoop = false;
			if (videoRunning) {
				stopVideo();
				VideoView myVideoView = (VideoView) mymain.findViewById(R.id.videoOverlay);
				if (myVideoView!=null)
				{
					try
					{
					// Puts the overlay video surface on top of the window. A failure here is only
					// printed, so the message is still set.
					myVideoView .setZOrderOnTop(true);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							mymain.mainView();
						}
					});
				}
			}
			final String text=msg;
			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
			            TextView textView = (TextView) mymain.findViewById(R.id.messageView);
			            Typeface custom_font = Typeface.createFromAsset(mymain.getAssets(),
			            "fonts/nasalization-rg.ttf");
			            textView.setTypeface(custom_font);
			            if (textView != null) {
							textView.setText(text);
						}
			            
		    		}
		    	});
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: setMessage");
		}
	}
    /**
     * An empty color falls back to "#000000", e.g. `setBlink("", "Sale")` shows "Sale" in black
     * with the fade animation. "off" clears the background and marks blinking as stopped but still
     * sets the text. Any other value goes to `Color.parseColor`.
     */
    public void setBlink(String color,String msg)
    {
    	try {
    		if (color.equals(""))
    		{
    			color="#000000";
    		}
    		currentBlink=msg;
    		currentColor=color;
    		final String text=msg;
    		final String c=color;

    		synchronized (this) {
    			mymain.runOnUiThread(new Runnable() {
    				public void run() {
    		            TextView textView = (TextView) mymain.findViewById(R.id.textBlink);
    		            Typeface custom_font = Typeface.createFromAsset(mymain.getAssets(),
    		            "fonts/nasalization-rg.ttf");
    		            textView.setTypeface(custom_font);
    		            if (c.equals("off"))
    		            {
							blinking=false;
    		            	textView.setBackgroundResource(0);
    		            	if (textView != null) {
    		    				textView.setText(text);
    		    			}
    		            } else {
	    		            textView.setTextColor(Color.parseColor(c));
	    			    	if (textView != null) 
	    					{
	    						// View 0 gets a transparent background; any other current view
	    						// gets solid black behind the text.
	    						if (mymain.currentView==0)
	    						{
	    				            textView.setBackgroundResource(0);
	    						} else
	    						{
	    				            textView.setBackgroundColor(Color.parseColor("#000000"));  
	    						}
	    						
	    						textView.setText(text);
    		    				blinking=true;
	    			    	}
	    		            
	    					// Fades alpha from 0 to 1 over 1000 ms, then reverses, repeating
	    					// forever. One fade-in plus fade-out therefore takes 2 seconds, after
	    					// a 20 ms start offset.
	    					Animation anim = new AlphaAnimation(0.0f, 1.0f);
	    					anim.setDuration(1000); // You can manage the blinking time with this parameter
	    					anim.setStartOffset(20);
	    					anim.setRepeatMode(Animation.REVERSE);
	    					anim.setRepeatCount(Animation.INFINITE);
	    					textView.startAnimation(anim);
	    						
	    						
    		            }
    		    	}
    		    });
    		}
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		Log.e(TAG,"Exception: setSubject");
    	}
    }
    
    /**
     * Text color comes from a case-sensitive substring test. "Online" gives green, "Offline" gives
     * red, and anything else gives orange. "Online" is tested first, so "Going Online" is green,
     * while "Offline" does not contain "Online" and is red.
     */
    public void setConnection(String msg)
    {
    	try {
    		currentConnection=msg;
    		final String text=msg;
    		synchronized (this) {
    			mymain.runOnUiThread(new Runnable() {
    				public void run() {
    		            try {
    		            TextView textView = (TextView) mymain.findViewById(R.id.textConnection);
    		            Typeface custom_font = Typeface.createFromAsset(mymain.getAssets(),
    		            "fonts/nasalization-rg.ttf");
    		            textView.setTypeface(custom_font);
    		        	if (textView != null) 
    					{
    		        		textView.setText(text);
    		        		if (text.indexOf("Online")>=0)
    		        		{
    		        			textView.setTextColor(Color.parseColor("#66CD00"));
    		        		} else if (text.indexOf("Offline")>=0)
    		        		{
    		        			textView.setTextColor(Color.parseColor("#FF0000"));
    		        		} else
    		        		{
    		        			textView.setTextColor(Color.parseColor("#FFA500"));
    		        		}
    					}
    		            } catch (Exception e)
    		            {
    		            	e.printStackTrace();
    		            }
    		    	}
    		    });
    		}
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		Log.e(TAG,"Exception: setMessage");
    	}
    }

    /**
     * Text whose first character is 'p' is only printed to standard output and not shown. Empty
     * text makes `charAt(0)` throw, which the inner catch prints.
     */
    public void lastCommand(String msg)
    {
    	try {
    		currentCommand=msg;
	    	final String text=msg;
	    	synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
			            try
			            {
				        	if (text.charAt(0)=='p')
							{
								System.out.println("p command");
							} else {
								System.out.print(text);
					            TextView textView = (TextView) mymain.findViewById(R.id.textCommand);
					            Typeface custom_font = Typeface.createFromAsset(mymain.getAssets(),
					            "fonts/nasalization-rg.ttf");
					            if (textView != null) {
					            	textView.setTypeface(custom_font);
					            	textView.setText(text);
								}
							}
			            } catch (Exception e)
			            {
			            	e.printStackTrace();
			            }
		    		}
		    	});
			}
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		Log.e(TAG,"Exception: lastCommand");
    	}
    }
	
    public void setVolume(String direction,String amount_s)
    {
        // Parsed outside the try block, so a non-numeric amount throws `NumberFormatException` to
        // the caller.
        int amount=Integer.parseInt(amount_s);
    	try {
	    	AudioManager audio = (AudioManager) mymain.getSystemService(Context.AUDIO_SERVICE);
	    	// Each loop pass moves the music stream one step and shows the system volume UI, e.g.
	    	// ("up", "3") raises it three steps. Other directions, or an amount of zero or less,
	    	// change nothing.
	    	if ("up".equals(direction))
	    	{
	            for (int i=0;i<amount;i++) 
	            {
	            	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
	            }
	    	} else if ("down".equals(direction))
	    	{
	            for (int i=0;i<amount;i++) 
	            {
	            	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
	            }
	    	}
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }	
    
    /**
     * False releases the stored lock if it is held. True creates a new full wake lock that also
     * turns the screen on, stores it, and disables the keyguard. The false branch does not
     * re-enable the keyguard.
     */
    public void setScreen(boolean state)
    {
        if (state==false)
        {
        	if (wakeLock!=null && wakeLock.isHeld())
        	{
        		wakeLock.release();	
        	}
        } else
        {
	    	PowerManager pm = (PowerManager) mymain.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    	wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG"); //manage our own wakelock
	    	wakeLock.acquire();
	    	KeyguardManager keyGuardManager = (KeyguardManager) mymain.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	    	KeyguardManager.KeyguardLock lock = keyGuardManager.newKeyguardLock("TAG"); //disable keyguard
	    	lock.disableKeyguard();
        }
    }
    
	/**
	 * Stops any video, then queues a switch to the cart view for the current cart form. The list
	 * change is queued after that switch. The edit happens on the UI thread, and it does not
	 * rebind the list; `showCart` does that.
	 */
	public void addProduct(Product product,boolean top)
	{
		try
		{
			playingVideoLoop=false;
			// Both branches queue the same view switch; they differ only in calling `stopVideo`
			// first.
			if (videoRunning)
			{
				stopVideo();
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							if (newCart)
							{
								mymain.switchCart();
							} else
							{
								mymain.mainView();
							}
						}
					});
				}
			} else
			{
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							if (newCart)
							{
								mymain.switchCart();
							} else
							{
								mymain.mainView();
							}
						}
					});
				}
			}
			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					
					public void run() {
						if (newCart)
						{
							// Any entry with the same id is removed before the insert, so
							// re-adding a product replaces it and moves it. For ids [5, 7], adding
							// 5 with top false gives [7, 5].
							for (int i=0;i<productList.size();i++)
							{
								if (product.getId()==productList.get(i).getId()) {
									productList.remove(i);
									break;
								}
							}
							if (top)
							{
								productList.add(0,product);
							} else
							{
								productList.add(product);
							}
						} else
						{
							// This already runs on the UI thread, where `runOnUiThread` executes
							// its runnable immediately, so this body runs inline.
							mymain.runOnUiThread(new Runnable() {
								public void run() {
									for (int i=0;i<cart.size();i++)
									{
										if (product.getId()==cart.get(i).getId()) {
											cart.remove(i);
											mylist.remove(i);
											break;
										}
									}
									// The keys match the `from` array of the `SimpleAdapter` built
									// in `showCart`.
									map= new HashMap<String, String>();
									map.put("quantity", product.getQuantity());
									map.put("name", product.getName());
									map.put("price", product.getPrice());
									map.put("total", product.getTotal());								
									map.put("photo", product.getImageUrl());
									
									if (top)
									{
										mylist.add(0,map);
										cart.add(0,product);
									} else
									{
										mylist.add(map);
										cart.add(product);
									}
								}
							});							
						}
					}
				});
			}					
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: addProduct");
		}
	}
	
	/**
	 * Edits the lists on the calling thread, not through `runOnUiThread`. It switches views only
	 * when a video was running. `cart` and `mylist` lose the same index, which keeps them
	 * parallel.
	 */
	public void removeProduct(int id)
	{
		try
		{
			playingVideoLoop=false;
			if (videoRunning)
			{
				stopVideo();
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							if (newCart)
							{
								mymain.switchCart();
							} else
							{
								mymain.mainView();
							}
						}
					});
				}
			}
			if (newCart)
			{
				for (int i=0;i<productList.size();i++)
				{
					if (id==productList.get(i).getId()) {
						productList.remove(i);
					}
				}
			} else
			{
				for (int i=0;i<cart.size();i++)
				{
					if (id==cart.get(i).getId()) {
						cart.remove(i);
						mylist.remove(i);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: removeProduct");
		}
	}
	
	/**
	 * Builds a new adapter on each call and binds it to the list of the current cart form, so the
	 * list view reflects the list contents at the moment the runnable runs.
	 */
	public void showCart()
	{
    	Log.e(TAG,"showCart");

		try {
			playingVideoLoop=false;
			if (videoRunning)
			{
				stopVideo();
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							if (newCart)
							{
								mymain.switchCart();
							} else
							{
								mymain.mainView();
							}
						}
					});
				}
			}

			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
			            try
			            {
							if (newCart)
							{
								listView = (ListView) mymain.findViewById(R.id.list);
					            adapter = new CustomListAdapter(mymain, productList);
					            listView.setAdapter(adapter);
							} else
							{
								ListView list = (ListView) mymain.findViewById(R.id.CART);
																
								// Keys and view ids pair by position: "quantity" goes to
								// `QUANTITY_CELL`, and so on through "photo" to `ITEM_PHOTO`, each
								// filling a cell of `R.layout.row`.
								SimpleAdapter cartAdapter = new SimpleAdapter(mymain,
										mylist,
												R.layout.row,// Reference to the XML file
												new String[] { "quantity", "name", "price", "total","photo" }, new int[] { R.id.QUANTITY_CELL,
														R.id.NAME_CELL, R.id.PRICE_CELL, R.id.TOTAL_CELL,R.id.ITEM_PHOTO });
								
								if (list!=null)
								{
									list.setAdapter(cartAdapter);
								}
							}
						} catch (Exception e)
			            {
			            	e.printStackTrace();
			            	Log.e(TAG,"Exception: showCart1");
			            }
					}
				});
			}
		}
		catch(Exception e) {
			e.printStackTrace();
	    	Log.e(TAG,"Exception: showCart2");
		}
	}
	
	

	/**
	 * Resets the screen: `lastImage` is emptied so clip completion will not restore an old image.
	 * It then clears the message and subject, restores the background and an active blink, empties
	 * the cart and rebinds it, and clears the image view.
	 */
	public void clearCart()
	{
		Log.e(TAG,"clearCart");
		lastImage="";
		try
		{			
			// go to the "main" area
			mymain.mainView();
			
			playingVideoLoop=false;
			if (videoRunning)
			{
				stopVideo();
				VideoView myVideoView = (VideoView) mymain.findViewById(R.id.videoOverlay);
				if (myVideoView!=null)
				{
					try
					{
					myVideoView .setZOrderOnTop(true);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			setMessage("");
			setSubject("");
			if (myBackgroundImage!=null)
			{
				RelativeLayout rLayout = (RelativeLayout) mymain.findViewById(R.id.relativeLayout);
		        Drawable dr = new BitmapDrawable(myBackgroundImage);
		        rLayout.setBackgroundDrawable(dr);
			}
			// An active blink is issued again with the stored color and text.
			if (blinking==true)
			{
				setBlink(currentColor,currentBlink);
			}
			// The list is cleared inside the UI runnable, and `showCart` then binds the now-empty
			// list.
			if (productList.size()>0)
			{
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							productList.clear();
							showCart();
				    	}
				    });
				}
				
			}			
			
			if (cart.size()>0)
			{
				synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							cart.clear();
							mylist.clear();
							showCart();
				    	}
				    });
				}
				
			}
			// The view is looked up on the calling thread; only the clearing of its drawable is
			// posted to the UI thread.
			final SmartImageView myImage = (SmartImageView) mymain.findViewById(R.id.imageView);
			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						myImage.setImageDrawable(null);
			    	}
				});
			}
		} catch (Exception e)
		{
        	Log.e(TAG,"Exception: clearCart");
			e.printStackTrace();
		}
	}
	/**
	 * The URL is cached in `lastImage` even when blank. Blank or whitespace-only input raises the
	 * overlay video surface but loads no image. Clip completion restores `lastImage` only when it
	 * has more than 2 characters.
	 */
	public void showImage(String image_url)
	{
		Log.e(TAG,"showImage");
		 
		try
		{
		 final String image=image_url;
		 lastImage=image;
		 synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						try
						{
							VideoView myVideoView = (VideoView) mymain.findViewById(R.id.videoOverlay);
							if (myVideoView!=null)
							{
								try
								{
								myVideoView .setZOrderOnTop(true);
								}catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							 if (image.trim().length()>0)
							 {
								 final SmartImageView myImage = (SmartImageView) mymain.findViewById(R.id.imageView);
								 myImage.setImageUrl(image);
								 myImage.bringToFront();
							 }
							
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						
			    	}
			    });
			}
		 
		} catch (Exception e)
		{
        	Log.e(TAG,"Exception: showImage");
			e.printStackTrace();
		}
	}
	/**
	 * Builds a `DownloadThread` from the activity's `merchant_server`, `domain` and `device_id`
	 * plus the two paths, and runs it on a new thread. If construction throws, `download` stays
	 * null, and a `Thread` with a null target runs nothing.
	 */
	public void downloadVideo(String src_path,String destinationFile)
	{
		DownloadThread download=null;
		try
		{
			download = new DownloadThread(this,mymain.merchant_server,mymain.domain,mymain.device_id,src_path,destinationFile);
		} catch (Exception e)
		{
			e.printStackTrace();
        	Log.e(TAG,"Exception: downloadVideo");
		}
		Thread downloadThread = new Thread(download);
		downloadThread.start();
	}
	/**
	 * Streams the URL body to `/sdcard/QuareRiaCart.apk` in 1024-byte chunks, then opens it with
	 * an `ACTION_VIEW` intent whose MIME type is the Android package type, which hands the file to
	 * the system installer. Any exception is only logged.
	 */
	public void installApp(String sUrl)
	{
		try
		{
		  String path = "/sdcard/QuareRiaCart.apk";
	      URL url = new URL(sUrl);
	
		  URLConnection connection = url.openConnection();
	      connection.connect();
	      connection.getContentLength();
	
	      // download the file
	      InputStream input = new BufferedInputStream(url.openStream());
	      OutputStream output = new FileOutputStream(path);
	
	      byte data[] = new byte[1024];
	      long total = 0;
	      int count;
	      while ((count = input.read(data)) != -1) {
	          total += count;
	          output.write(data, 0, count);
	      }
	
	      output.flush();
	      output.close();
	      input.close();
	      
		  Intent intent = new Intent();
		  intent.setAction(Intent.ACTION_VIEW);
		  intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		  Log.d("Lofting", "About to install new .apk");
		  mymain.startActivity(intent);
	      		  
		} catch (Exception e)
		{
	        Log.e("YourApp", "Well that didn't work out so well...");
	        Log.e("YourApp", e.getMessage());
		}
	}
	
	/**
	 * `videoRunning` stays true until the queued runnable has run. Callers such as `setMessage`
	 * post their view switch after this, and the UI thread runs posted runnables in order, so the
	 * suspend happens before that switch.
	 */
	public void stopVideo()
	{
		Log.e(TAG,"stopVideo");
		
		// remove the video
		playingVideoLoop=false;
		try
		{
			synchronized(this){
	   			mymain.runOnUiThread(new Runnable() {
					public void run() {
						try
						{
							VideoView myVideoView= (VideoView) mymain.findViewById(R.id.video);
							 if(myVideoView != null)
							 {
								 myVideoView.suspend();
			                 }
						} catch (Exception e)
						{
							e.printStackTrace();
							Log.e(TAG,"Exception: stopVideo1");
						}
						videoRunning=false;
					}
	   			});
	    	}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: stopVideo2");
		}
	}
	
	/**
	 * Switches to the browser view, then loads the URL in the `WebView` with JavaScript enabled
	 * and high render priority, all inside one UI runnable.
	 */
	public void openBrowser(final String url)
	{
		try
		{
			synchronized (this) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						try
						{
							mymain.switchBrowser();
				        	final WebView mWebView = (WebView) mymain.findViewById(R.id.webview);
				        	WebSettings webSettings = mWebView.getSettings();
				        	webSettings.setJavaScriptEnabled(true);
				        	webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				        	mWebView.loadUrl(url);
						} catch (Exception e)
						{
							e.printStackTrace();
							Log.e(TAG,"Exception: openBrowser");
						}
					}
				});
			}
			

		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: openBrowser");
		}
	}
	
	
	// this plays a motion video
	public void playClip(String fname)
	{
		// Plays a single clip from `/sdcard` and returns silently if the file is missing. After
		// switching to the video view it re-applies the cached subject, blink, connection and
		// command. On completion it restores the background (when one exists), the cart, the
		// blink, the subject and the last image.
		final String filename=fname;
		try
		{
			Log.e(TAG,"playClip: "+filename);
			File f = new File("/sdcard/" + filename);
			 
			if(!f.exists()){
				return;
			}
			
			if (mymain!=null)
			{
				 synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							try
							{
								Log.e(TAG,"runOnUiThread: switchVideo");
								// switch the view to video view and draw and play video 
								mymain.switchToVideoView();
								VideoView myVideoView= (VideoView) mymain.findViewById(R.id.video);
								setSubject(currentSubject);
								mymain.setQRCode(false);
								// The blink is re-applied only when there is blink text and its
								// color is not "off".
								if (!currentBlink.equals("")&&!currentColor.equals("off"))
						  		 {
						  			 setBlink(currentColor,currentBlink);
						  		 }
								setConnection(currentConnection);
								lastCommand(currentCommand);
								myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer arg0) {
										Log.e(TAG,"playClip: OnCompletionListener");
										videoRunning=false;
										
										// `mainView` is called only when a background bitmap
										// exists, so without one the video view stays in place
										// after the clip ends.
										if (myBackgroundImage!=null)
										{

											mymain.mainView();
											RelativeLayout rLayout = (RelativeLayout) mymain.findViewById(R.id.relativeLayout);
											Drawable dr = new BitmapDrawable(myBackgroundImage);
											rLayout.setBackgroundDrawable(dr);
											
											
										}
										showCart();
								    	if (!currentBlink.equals("")&&!currentColor.equals("off"))
								  			 {
								  				 setBlink(currentColor,currentBlink);
								  			 }
										setSubject(currentSubject);
										// restore an old image if it exists
										if (lastImage.length()>2)
										{
											showImage(lastImage);
										}
							            }
									
								});
					            myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									
									// Returning true tells the player the error was handled, so
									// `VideoView` neither shows its default error dialog nor calls
									// the completion listener.
									public boolean onError(MediaPlayer mp, int what, int extra) {
										Log.e(TAG,"playClip: ErrorListener");
										videoRunning=false;
										return true;
									}
								});
								// This is the same file whose existence was checked above.
								myVideoView.setVideoPath("file:///sdcard/" + filename);
								myVideoView.setMediaController(null);
								myVideoView.requestFocus();
								// Playback starts only once the media is prepared, and
								// `videoRunning` becomes true at the same moment.
								myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									public void onPrepared(MediaPlayer mp) {
										mp.start();
										videoRunning=true;
									}
								});	
								
							} catch (Exception e)
							{
								e.printStackTrace();
								Log.e(TAG,"Exception: playClip 3");
							}
			    		}
			    	});
				}			
			}			
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: playClip 2");
		}
	}

	// this plays a motion video
	public void playVideo(String fname)
	{
		// Same steps as `playClip`, without restoring anything on completion. Completion only
		// clears `videoRunning`, which leaves the video view up so the loop timer can start the
		// next file. The subject is set once playback starts.
		final String filename=fname;
		try
		{
			Log.e(TAG,"playVideo: "+filename);
			File f = new File("/sdcard/" + filename);
			 
			if(!f.exists()){
				return;
			}
			
			if (mymain!=null)
			{
				 synchronized (this) {
					mymain.runOnUiThread(new Runnable() {
						public void run() {
							try
							{
								Log.e(TAG,"runOnUiThread: switchVideo");
								mymain.switchToVideoView();
								final VideoView myVideoView= (VideoView) mymain.findViewById(R.id.video);
								mymain.setQRCode(false);
								if (!currentBlink.equals("")&&!currentColor.equals("off"))
						  		 {
						  			 setBlink(currentColor,currentBlink);
						  		 }
								setConnection(currentConnection);
								lastCommand(currentCommand);
								myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
									public void onCompletion(MediaPlayer arg0) {
										Log.e(TAG,"playVideo: OnCompletionListener");
										videoRunning=false;
							            }
									
								});
					            myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									
									public boolean onError(MediaPlayer mp, int what, int extra) {
										Log.e(TAG,"playVideo: ErrorListener");
										videoRunning=false;
										return true;
									}
								});
								myVideoView.setVideoPath("file:///sdcard/" + filename);
								myVideoView.setMediaController(null);
								myVideoView.requestFocus();
								myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									public void onPrepared(MediaPlayer mp) {
										mp.start();
										videoRunning=true;
										setSubject(currentSubject);
									}
								});	
							} catch (Exception e)
							{
								e.printStackTrace();
								Log.e(TAG,"Exception: playVideo 3");
							}
			    		}
			    	});
				}			
			}			
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: playVideo 2");
		}
	}
	/**
	 * Deletes `/sdcard/` plus the name when that file exists; the result of `delete` is ignored.
	 */
	public void deleteVideo(String fname)
	{
		final String filename=fname;
		try
		{
			Log.e(TAG,"deletevideo: "+filename);
			File f = new File("/sdcard/" + filename);
			 
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: deletevideo");
		}
	}
	public void setVideoLoop(String videolist)
	{
		try
		{
			// The list is split on "!", e.g. "a.mp4!b.mp4" gives [a.mp4, b.mp4]. An empty string
			// yields a single empty entry, not an empty list. `Arrays.asList` returns a fixed-size
			// list.
			videos = Arrays.asList(videolist.split("!"));
			System.out.println(videos);
			currentVideo=0;
			playVideoLoop();
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: playVideoLoop");
		}
	}
	/**
	 * Replaces any earlier timer with one that ticks every 1000 ms on its own thread, starting at
	 * once. Each tick cancels the timer when the loop flag is off, waits while a video plays, and
	 * otherwise starts the current file and advances the index. If `videos` is null, the exception
	 * is caught and logged.
	 */
	public void playVideoLoop()
	{
		try
		{
			if (videos.size()==0)
			{
				return;
			}
			playingVideoLoop=true;
			if (videoTimer!=null) videoTimer.cancel();
			videoTimer= new Timer();
			videoTimer.schedule(new TimerTask()
			{ 
			@Override 
			public void run()
			{ 
				if (playingVideoLoop==false)
				{
					videoTimer.cancel();
					return;
				}
				// `videoRunning` is set only in `onPrepared`, so ticks keep waiting until the
				// started file finishes, errors or is stopped.
				if (videoRunning==true) return;
				
				playVideo(videos.get(currentVideo));
				setSubject(currentSubject);
				
				// The index advances even when `playVideo` returned early for a missing file, so a
				// missing file is skipped. With 3 files the order is 0, 1, 2, 0: after index 2 the
				// index reaches 3, which equals the size and wraps to 0.
				currentVideo=currentVideo+1;
				if (currentVideo==videos.size()) currentVideo=0;			
				}
			}, 
			0, 1000);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"Exception: playVideoLoop");
		}
	}
}
