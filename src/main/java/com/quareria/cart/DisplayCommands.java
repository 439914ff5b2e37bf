/*
 * Drives the kiosk screen by turning text commands and direct calls into view changes: cart rows,
 * message and subject lines, a blinking banner, a QR code, images, videos, and the feedback,
 * contact and email-receipt dialogs. ProcessMessage takes a command array whose first element
 * picks the action and sends the remaining elements to the matching method. Nearly every method
 * posts its view work to the owning activity with runOnUiThread, and many use java.util.Timer
 * tasks for delays, auto-closing dialogs, fades and the idle video rotation. Shared state ties the
 * methods together: productList feeds the cart adapter, videoRunning and playingVideoLoop let the
 * idle loop and the cart view hand the screen to each other, and the current* strings let text be
 * reapplied after a layout switch. Work that touches the application's logic object is often
 * wrapped in synchronized blocks on that object.
 */
package com.quareria.cart;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.image.WebImageCache;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods post their view work through runOnUiThread, so they can be called from
 * worker threads; show_log and showFacialButton, along with some lookups in clearCart,
 * setRedXOrGreenCheck and ProcessMessage, call findViewById on the calling thread instead.
 */
public class DisplayCommands {

	/**
	 * Only setScreen sets or releases this; each setScreen(true) creates a new lock and overwrites
	 * this reference.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * The owning activity; every view lookup, UI-thread post and call into the logic object goes
	 * through it, so the constructor must receive a non-null value.
	 */
	public main mymain = null;

	/**
	 * Bound to the cart ListView by showCart and updateView; clearCart sets it to null so the next
	 * employee-mode showCart builds a fresh adapter instead of refreshing a stale one.
	 */
	private CustomListAdapter adapter;
	/**
	 * Re-entry guard for playVideo: set before a video is posted, cleared on completion, on error,
	 * when the file is missing, for .png entries, and by stopVideo; the idle loop starts the next
	 * item only while this is false.
	 */
	boolean videoRunning = false;
	/**
	 * Stored by showHappyDialog and sent with every happy_comment call, including the one the
	 * auto-close timer makes.
	 */
	private String transaction_uid;
	/**
	 * Feedback choice sent to happy_comment: 0 when a dialog opens, 1 after the happy button, 2
	 * after the not-happy button.
	 */
	private int chose_happy;
	/**
	 * Keep-open flag read by the contact dialog's 12-second timer; a tick that finds it true only
	 * resets it, so each edit buys at least one more interval.
	 */
	private boolean donotcloseContactUsDialog;
	private Dialog happyDialog;
	private Dialog contactUsDialog;
	
	/**
	 * Written under the logic lock by offerCombo; while non-null, every add or insert command
	 * schedules a ComboTimer that renders this deal.
	 */
	ComboDeal combo_deal;
	private ListView listView;
	private Dialog dialogEmailReceipt;

	/**
	 * Passed to the subscriber and download threads and embedded in the QR code URL.
	 */
	int serial;
	public boolean online;
	/**
	 * Volume value held for speech; only the setter in this class touches it.
	 */
	public int tts_volume = 30;
	public String ip_address;
	public String media_sockets_server;
	String domain;
	String merchant_server;
	/**
	 * While true, every onPrepared listener prepares the video but skips start(), so videos load
	 * without playing.
	 */
	public boolean hold_videos = true;
	
	/**
	 * The current* strings cache what was last shown so playBackground and clearCart can reapply
	 * subject and blink text after a layout change.
	 */
	public String currentSubject = "";
	public String currentMessage = "";
	public String currentBlink = "";
	public String currentColor = "";
	public String currentConnection = "";
	public String currentCommand = "";
	/**
	 * Reapplied as the background of relativeLayout by clearCart and when a background video
	 * finishes in playBackground.
	 */
	public Bitmap myBackgroundImage = null;
	/**
	 * Created once by the downloadAll command; because it is never reset here, later downloadAll
	 * commands do nothing.
	 */
	public DownloadThread downloadThread;
	/**
	 * True while setBlink has an animated banner running; clearCart calls setBlink again when this
	 * is set so the banner survives the reset.
	 */
	protected boolean blinking;
	/**
	 * Shared by playVideoLoop and the completion handler in setMainBackgroundVideo; each
	 * assignment replaces the previous reference.
	 */
	private Timer videoTimer;
	/**
	 * Rotating index into a storage directory listing, shared by setMainBackgroundVideo and
	 * playBackground; both wrap it to 0 at the end of their listing.
	 */
	private int currentFile;
	/**
	 * Set by showCart(Product) to the product image path; displayProductInfo does nothing while
	 * this is null.
	 */
	private String currentProductPhoto;
	private String onlineStatus;
	private long lastImageShowed;
	private Thread subscriberThread;
	public boolean bgVideoRunning;
	public boolean bgVideoLooping;
	/**
	 * Position in logic.videos where the idle loop resumes its search for the next idle_loop
	 * entry.
	 */
	int currentVideo = 0;
	/**
	 * Set by playVideoLoop and cleared by stopPlayingVideos; the loop's timer cancels itself on
	 * the first tick that sees it false.
	 */
	private boolean playingVideoLoop;

	/**
	 * Takes the activity, the subject suffix and the root directory for downloaded media, then
	 * starts the clock refresh and two video downloads.
	 */
	public DisplayCommands(main m, String subject, String filesPath) {
		mymain = m;

		// The subject is stored with a "Kiosk " prefix; for example, subject "12" gives "Kiosk
		// 12".
		currentSubject = "Kiosk " + subject;
		WebImageCache cache = new WebImageCache(mymain);
        // Empties the web image cache so images cached in earlier runs are fetched again.
        cache.clear();
		// Concatenated directly with "videos/" and "photos/" throughout the class, so it must end
		// with a path separator.
		this.filesPath = filesPath;
		
		try {
			// This Timer is local and never cancelled, so the date line refreshes every 10 s,
			// starting immediately, for as long as the process runs.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					showDate();
				}
			}, 0, 10000);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Exception: DisplayCommands");
		}
		
		// Each download runs on its own thread and saves into the videos subfolder without
		// overwriting.
		downloadVideo("https://media.example/s/Welcome%20Android.mp4","welcome2.mp4");
		downloadVideo("https://media.example/s/Planogram%20Android.mp4","planogram2.mp4");
	}

	/**
	 * Tag for Log calls, equal to the simple class name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Cleared only by clearCart, together with mylist.
	 */
	ArrayList<Product> cart = new ArrayList<Product>();

	public void offerCombo(ComboDeal cd)
	{
		// Locks on the logic object, the monitor most of this class uses around shared state.
		synchronized (mymain.logic) {
			combo_deal = cd;
		}
	}
	public void setTTSVolume(int t) {
		tts_volume = t;
	}
	
	/**
	 * A null argument shows "ver." plus the activity's version and a trailing space; any other
	 * string is shown as given.
	 */
	public void showVersion(final String verStr) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv = (TextView) mymain.findViewById(R.id.textViewVersion);
				if (tv != null) {
					if (verStr == null) {
						tv.setText("ver." + mymain.getVersion() + " ");
					} else
						tv.setText(verStr);
				}
			}
		});
	}

	/**
	 * The source argument only appears in the log line, which helps trace which caller hid the
	 * button.
	 */
	public void hideUnlockButton(final int source) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				mymain.logic.log("Hiding unlock button from " +source);
				Button buttonUnlock = (Button) mymain.findViewById(R.id.buttonUnlock);
				if (buttonUnlock != null) {
					buttonUnlock.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * The button becomes visible only when logic.debugMode or logic.hasTestProducts is true;
	 * otherwise this call hides it.
	 */
	public void showUnlockButton(final int source) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				mymain.logic.log("Showing unlock button from " +source + " " + mymain.logic.debugMode + " " +  mymain.logic.hasTestProducts);
				Button buttonUnlock = (Button) mymain.findViewById(R.id.buttonUnlock);
				if (buttonUnlock != null) {
					if (!mymain.logic.debugMode && !mymain.logic.hasTestProducts)
						buttonUnlock.setVisibility(View.GONE);
					else
						buttonUnlock.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Static so any activity can use it; when nothing has focus a new View supplies the
	 * getWindowToken call, so there is no null dereference.
	 */
	public static void hideKeyboard(Activity activity) {
    	InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// check if no view has focus:
    	View v = activity.getCurrentFocus();
    	// getCurrentFocus returns null when no view in the window has focus.
    	if (v == null)
    	    v = new View(activity);
    	inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

	/**
	 * Clears the keep-open flag, dismisses and forgets the dialog, then keeps trying to hide the
	 * soft keyboard for a few seconds.
	 */
	public void hideHappyDialog() {
		mymain.runOnUiThread(new Runnable() {
			 public void run() {
				 // Resetting the flag makes any pending auto-close tick from showHappyDialog close
				 // without waiting another interval.
				 donotcloseHappyDialog = false;

				if (happyDialog != null) {
					// The dialog's dismiss listener calls this method again, so one close can run
					// this body twice; the null check stops a second dismiss.
					happyDialog.dismiss();
					happyDialog = null;
				}

				try {
				    // Runs at 1 s, 2 s and 3 s: on the third tick count is 2, cancel() stops
				    // future runs, but the current run still increments and hides the keyboard.
				    new Timer().schedule(new TimerTask() {
				    	int count = 0;
				        public void run() {
				            if (count == 2)
				            	cancel();
				            count++;
				            hideKeyboard(mymain);
				        }
				    }, 1000, 1000);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: DisplayCommands");
				}
			}
		});
	}
	
	/**
	 * Same close sequence as hideHappyDialog, applied to the contact dialog and its keep-open
	 * flag.
	 */
	public void hideContactUsDialog() {
		mymain.runOnUiThread(new Runnable() {
			 public void run() {
				 donotcloseContactUsDialog = false;

				if (contactUsDialog != null) {
					contactUsDialog.dismiss();
					contactUsDialog = null;
				}

				// Hides the keyboard three times, at 1 s, 2 s and 3 s, as traced in
				// hideHappyDialog.
				try {
				    new Timer().schedule(new TimerTask() {
				    	int count = 0;
				        public void run() {
				            if (count == 2)
				            	cancel();
				            count++;
				            hideKeyboard(mymain);
				        }
				    }, 1000, 1000);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: DisplayCommands");
				}
			}
		});
	}

	/**
	 * Submit handler for the contact dialog: reads the comment and phone fields, thanks the user
	 * by speech, closes the dialog, then sends the message.
	 */
	public View.OnClickListener saveButtonListenerContactUsDialog = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String msg = ((EditText) contactUsDialog.findViewById(R.id.editText)).getText().toString();
				String tel = ((EditText) contactUsDialog.findViewById(R.id.editText2)).getText().toString();
				donotcloseContactUsDialog = false;
				synchronized (mymain.logic) {
					mymain.speak(mymain.logic.messages_publish.getString("KEY_THANK_YOU"), 71);
				}
				// Closing before contact_us sets contactUsDialog to null, so the pending 12-second
				// tick finds no dialog and does not send a second copy.
				hideContactUsDialog();
				// The phone is appended only when entered; comment "Broken" with phone "5550100"
				// becomes "Broken\n Tel:5550100".
				if (tel.length() > 0)
					msg += "\n Tel:" + tel;
				synchronized (mymain.logic) {
					mymain.logic.contact_us(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: saveButtonListenerContactUs");
			}
		}
	};

	/**
	 * Happy choice: highlights the happy icon, dims the other to half opacity, speaks a reply and
	 * sends choice 1 with an empty comment right away.
	 */
	public View.OnClickListener happyButtonListenerhappyDialog = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ImageButton happy = (ImageButton) happyDialog.findViewById(R.id.happyButton);
				ImageButton notHappy = (ImageButton) happyDialog.findViewById(R.id.notHappyButton);
				happy.setAlpha((float) 1);
				notHappy.setAlpha((float) .5);
				chose_happy = 1;
				donotcloseHappyDialog = false;
				synchronized (mymain.logic) {
					mymain.speak(mymain.logic.messages_publish.getString("KEY_AWESOME"), 71);
				}
				// The dialog closes before happy_comment runs, so the auto-close tick finds
				// happyDialog null and does not send again.
				hideHappyDialog();
				synchronized (mymain.logic) {
					mymain.logic.happy_comment(chose_happy, "", transaction_uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: happyButtonListenerhappyDialog");
			}
		}
	};

	/**
	 * Not-happy choice: reveals the comment, phone and submit controls, marks choice 2 and keeps
	 * the dialog open so the user can type.
	 */
	public View.OnClickListener notHappyButtonListenerhappyDialog = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				synchronized (mymain.logic) {
					mymain.speak(mymain.logic.messages_publish.getString("KEY_I_AM_SORRY_THAT_YOU_ARE_NOT_HAPPY"), 71);
				}
				EditText editText = (EditText) happyDialog.findViewById(R.id.editText);
				editText.setVisibility(View.VISIBLE);
				((EditText) happyDialog.findViewById(R.id.editText2)).setVisibility(View.VISIBLE);
				((Button) happyDialog.findViewById(R.id.save1)).setVisibility(View.VISIBLE);
				ImageButton happy = (ImageButton) happyDialog.findViewById(R.id.happyButton);
				ImageButton notHappy = (ImageButton) happyDialog.findViewById(R.id.notHappyButton);
				notHappy.setAlpha((float) 1);
				happy.setAlpha((float) .5);
				chose_happy = 2;
				// Setting the flag makes the next auto-close tick only reset it, giving the user
				// at least one more 12-second interval.
				donotcloseHappyDialog = true;
				InputMethodManager inputMgr = (InputMethodManager) mymain.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open because the comment field was hidden until now.
				inputMgr.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				editText.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: happyButtonListenerhappyDialog");
			}
		}
	};

	/**
	 * Submit handler shown only after the not-happy choice; it closes the dialog and sends the
	 * choice with the comment plus any phone number.
	 */
	public View.OnClickListener saveButtonListenerhappyDialog = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String msg = ((EditText) happyDialog.findViewById(R.id.editText)).getText().toString();
				String tel = ((EditText) happyDialog.findViewById(R.id.editText2)).getText().toString();
				hideHappyDialog();
				// Same format as the contact form: comment, a newline, then " Tel:" and the phone
				// number.
				if (tel.length() > 0)
					msg += "\n Tel:" + tel;
				synchronized (mymain.logic) {
					mymain.logic.happy_comment(chose_happy, msg, transaction_uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: cancelButtonListenerEmailReceipt");
			}
		}
	};

	/**
	 * Stores the transaction id, starts the 12-second auto-close timer and builds the feedback
	 * dialog from the happy_dialog layout, with hints and labels taken from
	 * logic.messages_publish.
	 */
	public void showHappyDialog(int source, String transaction_uid_) {
		transaction_uid = transaction_uid_;
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Timer t = new Timer();
					// Auto-close works in two steps: a tick that finds the flag true clears it,
					// and the next tick that finds it false closes. With no input after opening at
					// 0 s, the 12 s tick clears the flag and the 24 s tick closes.
					t.schedule(new TimerTask() {
						public void run() {
							// A null dialog means it was already closed by a button or a dismiss;
							// the timer then just stops and calls hideHappyDialog again.
							if (!donotcloseHappyDialog || happyDialog == null) {
								cancel();
								if (happyDialog != null) {
									// Whatever comment text exists is sent with the current
									// choice, which is 0 if the user never pressed either button.
									String msg = ((EditText) happyDialog.findViewById(R.id.editText)).getText().toString();
									synchronized (mymain.logic) {
										mymain.logic.happy_comment(chose_happy, msg, transaction_uid);
									}
								}
								hideHappyDialog();
							} else {
								donotcloseHappyDialog = false;
							}
						}
					}, 12000, 12000);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: DisplayCommands");
				}
				try {
					ImageView image = (ImageView) mymain.findViewById(R.id.quareriaLogo);
					// A new dialog starts with no choice, so an auto-close without input reports
					// 0.
					chose_happy = 0;

					// Set before the dialog exists so the first tick at 12 s only resets it.
					donotcloseHappyDialog = true;
					happyDialog = new Dialog(image.getContext());
					// Covers closes that bypass the buttons, such as a back press or a tap
					// outside, so the flag and keyboard cleanup still run.
					happyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							hideHappyDialog();
						}
					});
					happyDialog.setContentView(R.layout.happy_dialog);
					happyDialog.setTitle(mymain.logic.messages_publish.getString("KEY_HOW_WAS_YOUR_EXPERIENCE"));

					TextView tv = (TextView) happyDialog.findViewById(R.id.happyText);
					tv.setText(mymain.logic.messages_publish.getString("KEY_HOW_WAS_YOUR_EXPERIENCE"));

					EditText editText = (EditText) happyDialog.findViewById(R.id.editText);
					if (editText.length() > 0)
						editText.getText().clear();
					// Comment, phone and submit start hidden; only the not-happy button reveals
					// them.
					editText.setVisibility(View.GONE);
					editText.setHint(mymain.logic.messages_publish.getString("KEY_COMMENT"));
					EditText editText2 = (EditText) happyDialog.findViewById(R.id.editText2);
					if (editText2.length() > 0)
						editText2.getText().clear();
					editText2.setVisibility(View.GONE);
					editText2.setHint(mymain.logic.messages_publish.getString("KEY_PHONE_NUMBER"));

					Button save = (Button) happyDialog.findViewById(R.id.save1);
					save.setText(mymain.logic.messages_publish.getString("KEY_SUBMIT"));
					save.setVisibility(View.GONE);
					save.setOnClickListener(saveButtonListenerhappyDialog);

					ImageButton h = (ImageButton) happyDialog.findViewById(R.id.happyButton);
					h.setOnClickListener(happyButtonListenerhappyDialog);
					ImageButton n = (ImageButton) happyDialog.findViewById(R.id.notHappyButton);
					n.setOnClickListener(notHappyButtonListenerhappyDialog);

					// Any typed character in either field sets the keep-open flag, pushing the
					// auto-close back by at least one more interval.
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							donotcloseHappyDialog = true;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					editText2.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							donotcloseHappyDialog = true;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					happyDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: setOnClickListener1");
				}
			}
		});
	}
	
	/**
	 * Opens the contact form from the button's view context with the same 12-second, two-step
	 * auto-close as the feedback dialog, then speaks a prompt and forces the keyboard open.
	 */
	public void showContactUsDialog(final View view) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							// A tick that closes sends only the comment field to contact_us; the
							// phone field is not included on this path.
							if (!donotcloseContactUsDialog || contactUsDialog == null) {
								cancel();
								if (contactUsDialog != null) {
									String msg = ((EditText) contactUsDialog.findViewById(R.id.editText)).getText().toString();
									synchronized (mymain.logic) {
										mymain.logic.contact_us(msg);
									}
								}
								hideContactUsDialog();
							} else {
								donotcloseContactUsDialog = false;
							}
						}
					}, 12000, 12000);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: DisplayCommands");
				}
				try {
					ImageView image = (ImageView) mymain.findViewById(R.id.quareriaLogo);
					// Also resets the feedback choice whenever the contact form opens.
					chose_happy = 0;

					// Set before the dialog is built so the first timer tick only resets it.
					donotcloseContactUsDialog = true;
					contactUsDialog = new Dialog(view.getContext());
					// Routes every kind of dismissal through hideContactUsDialog so the flag and
					// keyboard cleanup run.
					contactUsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							hideContactUsDialog();
						}
					});
					contactUsDialog.setContentView(R.layout.contact_us_dialog);
					contactUsDialog.setTitle(mymain.logic.messages_publish.getString("KEY_CONTACT_US"));

					TextView tv = (TextView) contactUsDialog.findViewById(R.id.contactUsText);
					tv.setText(mymain.logic.messages_publish.getString("KEY_CONTACT_US"));

					EditText editText = (EditText) contactUsDialog.findViewById(R.id.editText);
					if (editText.length() > 0)
						editText.getText().clear();
					editText.setHint(mymain.logic.messages_publish.getString("KEY_COMMENT"));
					EditText editText2 = (EditText) contactUsDialog.findViewById(R.id.editText2);
					if (editText2.length() > 0)
						editText2.getText().clear();
					editText2.setHint(mymain.logic.messages_publish.getString("KEY_PHONE_NUMBER"));

					Button save = (Button) contactUsDialog.findViewById(R.id.save1);
					save.setText(mymain.logic.messages_publish.getString("KEY_SUBMIT"));
					save.setOnClickListener(saveButtonListenerContactUsDialog);

					// Typing in either field keeps the form open for at least one more 12-second
					// interval.
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							donotcloseContactUsDialog = true;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					editText2.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							donotcloseContactUsDialog = true;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					contactUsDialog.show();

					try {
						synchronized (mymain.logic) {
							mymain.speak(mymain.logic.messages_publish.getString("KEY_HOW_CAN_WE_HELP") + "?",71);
						}
						// Set again after show() so the first tick still only resets the flag.
						donotcloseContactUsDialog = true;
						InputMethodManager inputMgr = (InputMethodManager) mymain.getSystemService(Activity.INPUT_METHOD_SERVICE);
						// Opens the keyboard on the comment field straight away, unlike the
						// feedback dialog, where the fields start hidden.
						inputMgr.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						editText.requestFocus();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: happyButtonListenerhappyDialog");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: setOnClickListener1");
				}
			}
		});
	}
	/**
	 * Shows the email-receipt button for 10 seconds; a press opens a dialog asking for an address.
	 */
	public void showEmailReceiptButton(int whichCount) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				Button button = (Button) mymain.findViewById(R.id.buttonEmailReceipt);
				if (button != null) {
					button.setVisibility(View.VISIBLE);
					try {
						Timer t = new Timer();
						// The task cancels itself on its first run, so the button is hidden once,
						// 10 s after it appears, whether or not it was used.
						t.schedule(new TimerTask() {
							public void run() {
								cancel();
								hideEmailRceiptButton(2);
							}
						}, 10000, 10000);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, "Exception: DisplayCommands");
					}
					// Each call installs a new click listener, replacing the previous one; each
					// press builds a fresh dialog and stores it in dialogEmailReceipt for the save
					// and cancel handlers.
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								dialogEmailReceipt = new Dialog(v.getContext());
								dialogEmailReceipt.setContentView(R.layout.email_receipt);
								dialogEmailReceipt.setTitle(mymain.logic.messages.getString("KEY_ENTER_YOUR_EMAIL"));
								EditText editText = (EditText) dialogEmailReceipt.findViewById(R.id.emailAddress);
								if (editText.length() > 0)
									editText.getText().clear();
								Button save = (Button) dialogEmailReceipt.findViewById(R.id.save1);
								Button cancel = (Button) dialogEmailReceipt.findViewById(R.id.cancel1);
								cancel.setOnClickListener(cancelButtonListenerEmailReceipt);
								save.setOnClickListener(saveButtonListenerEmailReceipt);
								dialogEmailReceipt.show();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(TAG, "Exception: setOnClickListener1");
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Hides the button and closes the dialog; the null assignment lets a later press build a new
	 * dialog.
	 */
	public View.OnClickListener cancelButtonListenerEmailReceipt = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				hideEmailRceiptButton(3);
				dialogEmailReceipt.dismiss();
				dialogEmailReceipt = null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: cancelButtonListenerEmailReceipt");
			}
		}
	};

	/**
	 * Reads the typed address, schedules the send and closes the dialog.
	 */
	public View.OnClickListener saveButtonListenerEmailReceipt = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				EditText editText = (EditText) dialogEmailReceipt.findViewById(R.id.emailAddress);
				final String email = editText.getText().toString();

				try {
					Timer t = new Timer();
					// email_receipt runs once on the timer's thread about 1 s later, because the
					// task cancels itself in its first run; the 10 s period never applies.
					t.schedule(new TimerTask() {
						public void run() {
							cancel();
							mymain.logic.email_receipt(email);
						}
					}, 1000, 10000);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: DisplayCommands");
				}

				// The field is cleared after the address was copied into the final local that the
				// task captured.
				if (editText.length() > 0)
					editText.getText().clear();
				dialogEmailReceipt.dismiss();
				dialogEmailReceipt = null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception: saveButtonListenerEmailReceipt");
			}
		}
	};

	/**
	 * The argument is not used; the button is hidden by setting it to GONE.
	 */
	public void hideEmailRceiptButton(int whichCount) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				Button button = (Button) mymain.findViewById(R.id.buttonEmailReceipt);
				if (button != null) {
					button.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Switches to the product_display layout and fills it by priority: first the product's video
	 * or media file, then the photo from currentProductPhoto with description lines, then the
	 * description lines alone. If none applies, the screen stays unchanged.
	 */
	public void displayProductInfo(BaseProduct product) {
		if (currentProductPhoto  != null) {
			// Copies are captured so the UI runnable sees the values from the moment of the call,
			// even if currentProductPhoto changes before it runs.
			final String fullpath = currentProductPhoto;

			final String video = product.video_file_name;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					String videoName = video;
					if (videoName == null) {
						videoName = "";
					}
					// A media name wins over the photo; in that case the six description lines are
					// blanked.
					if (videoName.length() > 0) {
						mymain.currentView = 7;
						mymain.setContentView(R.layout.product_display);
						((TextView) mymain.findViewById(R.id.description_1)).setText("");
						((TextView) mymain.findViewById(R.id.description_2)).setText("");
						((TextView) mymain.findViewById(R.id.description_3)).setText("");
						((TextView) mymain.findViewById(R.id.description_4)).setText("");
						((TextView) mymain.findViewById(R.id.description_5)).setText("");
						((TextView) mymain.findViewById(R.id.description_6)).setText("");
						// Names ending in ".mp4" are played as video; any other media name is
						// decoded as an image from filesPath + "videos/".
						if (videoName.endsWith(".mp4")) {
							playProductVideo(video);
						} else {
							ImageView mImageView = (ImageView) mymain.findViewById(R.id.productImageLarge);
							setImageUrl(mImageView , filesPath + "videos/" + video,400,400);
							mImageView.bringToFront();
						}
					} else {
						// The photo path is read as a local file, so a remote address fails the
						// exists check and falls through to the text-only branch.
						File file = new File(fullpath);
						if (file.exists()) {
							mymain.currentView = 7;
							mymain.setContentView(R.layout.product_display);

							((TextView) mymain.findViewById(R.id.description_1)).setText(mymain.logic.currentProduct.line1);
							((TextView) mymain.findViewById(R.id.description_2)).setText(mymain.logic.currentProduct.line2);
							((TextView) mymain.findViewById(R.id.description_3)).setText(mymain.logic.currentProduct.line3);
							((TextView) mymain.findViewById(R.id.description_4)).setText(mymain.logic.currentProduct.line4);
							((TextView) mymain.findViewById(R.id.description_5)).setText(mymain.logic.currentProduct.line5);
							((TextView) mymain.findViewById(R.id.description_6)).setText(mymain.logic.currentProduct.line6);

							ImageView mImageView = (ImageView) mymain.findViewById(R.id.productImageLarge);
							String mCurrentPhotoPath = file.getAbsolutePath();
							setImageUrl(mImageView , mCurrentPhotoPath,400,400);
							mImageView.bringToFront();
						} else if (mymain.logic.currentProduct.line1.length() > 0) {
							mymain.currentView = 7;
							mymain.setContentView(R.layout.product_display);
							((TextView) mymain.findViewById(R.id.description_1)).setText(mymain.logic.currentProduct.line1);
							((TextView) mymain.findViewById(R.id.description_2)).setText(mymain.logic.currentProduct.line2);
							((TextView) mymain.findViewById(R.id.description_3)).setText(mymain.logic.currentProduct.line3);
							((TextView) mymain.findViewById(R.id.description_4)).setText(mymain.logic.currentProduct.line4);
							((TextView) mymain.findViewById(R.id.description_5)).setText(mymain.logic.currentProduct.line5);
							((TextView) mymain.findViewById(R.id.description_6)).setText(mymain.logic.currentProduct.line6);
						}
					}
				}
			});
		}
	}

	/**
	 * INVISIBLE keeps the button's layout space, so surrounding views do not shift.
	 */
	public void hideFacialButton() {
		mymain.runOnUiThread(new Runnable() {
			public void run() {

				Button takePhoto = (Button) mymain.findViewById(R.id.takePhoto);
				if (takePhoto != null) {
					takePhoto.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the capture button with focus; the first touch-down hides it and posts a capture
	 * request to the facial recognition device.
	 */
	public void showFacialButton() {
		Button takePhoto = (Button) mymain.findViewById(R.id.takePhoto);
		if (takePhoto != null) {
			takePhoto.setVisibility(View.VISIBLE);
			takePhoto.setFocusable(true);
			takePhoto.setFocusableInTouchMode(true);
			takePhoto.requestFocus();
			takePhoto.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN triggers a capture; returning true for every event consumes
					// the whole gesture so no click follows.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						hideFacialButton();
						synchronized (mymain.logic) {
							mymain.logic.oneSec();
						}
						// Builds a form body such as "pass=<password>&personId=42" and sends it to
						// port 8090 of the configured device address.
						String url = "http://" + mymain.logic.facial_recognition_ip_address + ":8090/face/takeImg";
						String pa = "pass=" + mymain.logic.facial_recognition_password;
						String pi = "&personId=" + Integer.toString(mymain.logic.person_id);
						pa = pa + pi;
						mymain.logic.postURL(url, pa);
						return true;
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * Sets visibility from the flag and wires the button to open the contact form; exceptions here
	 * are swallowed without logging.
	 */
	public void showContactUsButton(final boolean show_contact_us) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				try {
					
					ImageButton button = (ImageButton) mymain.findViewById(R.id.contactUs);
					if (button != null) {
						if (show_contact_us)
							button.setVisibility(View.VISIBLE);
						else
							button.setVisibility(View.GONE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								showContactUsDialog(view);
							}
						});

					}
					
				} catch (Exception e) {
				}

			}
		});

	}

	/**
	 * Runs on the calling thread; visibility value 0 is View.VISIBLE.
	 */
	public void show_log() {
		TextView text = (TextView) mymain.findViewById(R.id.editTextLog);
		if (text != null) {
			text.setText("Log Started");
			text.setVisibility(0);
		}
	}

	/**
	 * Adds the newest entry at the top, so the log reads newest first.
	 */
	public void add_log(final String str) {
		mymain.runOnUiThread(new Runnable() {
			public void run() {
				TextView text = (TextView) mymain.findViewById(R.id.editTextLog);
				if (text != null) {
					text.setVisibility(0);
					String orignal = text.getText().toString();
					String msg = str + "\n" + orignal;
					// The check uses the length before the new entry is added, then cuts the
					// combined text to its first 2800 characters, dropping the oldest lines. The
					// box can therefore hold one entry more than 2800 characters before a trim.
					if (text.length() > 2800)
						msg = msg.substring(0, 2800);
					text.setText(msg);
					
				}
			}
		});
	}

	/**
	 * Indexes 1 to 4 select views redX1 to redX4; any other index leaves image null and the call
	 * does nothing.
	 */
	public void setRedXOrGreenCheck(final boolean on, int index) {
		ImageView image = null;
		if (index == 1)
			image = (ImageView) mymain.findViewById(R.id.redX1);
		else
			image = null;
		if (index == 2)
			image = (ImageView) mymain.findViewById(R.id.redX2);
		if (index == 3)
			image = (ImageView) mymain.findViewById(R.id.redX3);
		if (index == 4)
			image = (ImageView) mymain.findViewById(R.id.redX4);
		
		if (image != null) {
			final ImageView imageFinal = image;
			// The lock is held only while the runnable is posted, not while the drawable is set.
			synchronized (mymain.logic) {
				mymain.runOnUiThread(new Runnable() {
			     public void run() {
			    	 	Resources res = mymain.getResources();
						Drawable drawable;
						// true shows the green check drawable and false shows the red X.
						if (on)
							drawable = res.getDrawable(R.drawable.green_check);
						else
							drawable = res.getDrawable(R.drawable.red_x);
						imageFinal.setImageDrawable(drawable);			     }
	            });
			}
		}
	}

	/**
	 * Caches the subject, then restyles and sets the subject text view with the asset font and the
	 * fixed accent color.
	 */
	public void setSubject(final String text) {
		try {
			// Cached before posting so playBackground and playVideo can reapply the subject after
			// the layout changes.
			currentSubject = text;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.textView);
					// The font is loaded from assets on every call; the null checks guard both the
					// font and the view.
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if ((myTypeface != null) && (tv != null))
						tv.setTypeface(myTypeface);
					if (tv != null) {
						tv.setText(text);
						synchronized (mymain.logic) {
							// The top margin is moved to 363 only when logic.hdmi_screen is 1 and
							// the activity's currentView is 1.
							if (mymain.logic.hdmi_screen == 1 && mymain.currentView == 1) {
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
						     	layoutParams.topMargin = 363;
						     	tv.setLayoutParams(layoutParams);
							}
						}
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setSubject");
		}
	}

	/**
	 * Logs the text at error level and caches it in currentMessage before posting the update.
	 */
	public void setMessage(final String text) {
		Log.e(TAG, "setMessage: " + text);
		currentMessage = text;
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.messageView);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	/**
	 * Only clears the loop flag; the idle loop's timer notices on its next tick, so the video
	 * currently playing is not stopped here.
	 */
	void stopPlayingVideos(final int i) {
		playingVideoLoop = false;
	}
	
	/**
	 * Also writes currentMessage, so the cached message is whichever of setMessage or setMessage2
	 * ran last.
	 */
	public void setMessage2(final String text) {
		currentMessage = text;
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.messageView2);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	/**
	 * Unlike setMessage and setMessage2, this and the following message setters cache nothing, so
	 * their text is not reapplied after a layout switch.
	 */
	public void setMessage3a(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.messageView3a);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	public void setMessage3b(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.messageView3b);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	public void setMessage4(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.messageView4);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	/**
	 * Shows the already formatted total string; no arithmetic happens here.
	 */
	public void setCartTotal(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.cartTotal);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setCartTotal");
		}
	}

	public void setCartDiscount(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.cartDiscount);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setCartDiscount");
		}
	}

	public void setCartSalestax(final String text) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.cartSalestax);
					Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
					if (tv != null) {
						tv.setTypeface(myTypeface);
						tv.setText(text);
						tv.setTextColor(Color.parseColor("#e8c209"));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setCartSalestax");
		}
	}

	/**
	 * The first argument is a color string or "off"; the second is the banner text.
	 */
	public void setBlink(String text, final String text2) {
		try {
			// An empty color becomes "#000000", so a blink command with no color blinks in that
			// color.
			if (text.equals(""))
				text = "#000000";
			// Both values are cached so clearCart and playBackground can restart the banner later.
			currentBlink = text2;
			currentColor = text;
			final String color = text;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) mymain.findViewById(R.id.textBlink);
					if (tv != null) {
						Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
						tv.setTypeface(myTypeface);
						// "off" stops the blinking flag, removes the background and sets the text,
						// but does not call clearAnimation here.
						if (color.equals("off")) {
							blinking = false;

							tv.setBackgroundResource(0);
							if (tv != null)
								tv.setText(text2);
						} else {
							tv.setTextColor(Color.parseColor(color));
							if (tv != null) {
								// When currentView is 0 the banner has no background; in every
								// other view it gets a solid "#000000" background.
								if (mymain.currentView == 0) {
									tv.setBackgroundResource(0);
								} else {
									tv.setBackgroundColor(Color.parseColor("#000000"));
								}
								tv.setText(text2);
								blinking = true;
							}
							// The fade runs from alpha 0 to 1 over 1000 ms and then reverses,
							// forever, so one full pulse lasts about 2 s; it starts after a 20 ms
							// offset.
							Animation anim = new AlphaAnimation(0.0f, 1.0f);
							anim.setDuration(1000);
							anim.setStartOffset(20);
							anim.setRepeatMode(Animation.REVERSE);
							anim.setRepeatCount(Animation.INFINITE);
							tv.startAnimation(anim);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setSubject");
		}
	}

	/**
	 * The media subscriber created by subscribe; its thread is kept in subscriberThread so a later
	 * subscribe can interrupt it.
	 */
	MediaSubscribeThread subscriber = null;
	
	/**
	 * Replaces any running subscriber: interrupts the old thread, builds a new subscriber for this
	 * serial and server, and starts it unless logic.systemIsExising is set.
	 */
	public void subscribe() {
        if (subscriber != null) {
        	subscriberThread.interrupt();
        }
		try {
			subscriber = new MediaSubscribeThread(this, serial, media_sockets_server);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: initSettings1");
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: initSettings2");
		}
		// When logic.systemIsExising is true the new subscriber is created but its thread is never
		// started.
		if (!mymain.logic.systemIsExising) {
			subscriberThread = new Thread(subscriber);
			subscriberThread.start();
		}    
	}

	/**
	 * Called every 10 s by the constructor's timer, and skipped while mymain.logic is still null.
	 */
	public void showDate() {
		try {
			if (mymain.logic != null) {
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TextView tv = (TextView) mymain.findViewById(R.id.textConnection);
							Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
							if (tv != null) {
								tv.setTypeface(myTypeface);
								if (tv != null) {
									Date d = new Date();
									DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mymain.getApplicationContext());
									DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mymain.getApplicationContext());
									String dash = "";
									synchronized (mymain.logic) {
										// Reads testMode, nointernet and serial under the logic
										// lock so the status line uses one consistent snapshot.
										if (mymain.logic.testMode) {
											dash = " TEST MODE!!!";
										}
										if (!mymain.logic.nointernet) {
											onlineStatus = "Online";
											tv.setTextColor(Color.parseColor("#66CD00"));
										} else {
											onlineStatus = "Offline";
											tv.setTextColor(Color.parseColor("#990000"));
										}
										// Produces text like "<long date> <time> Serial:1234 TEST
										// MODE!!! Online", with the test suffix only in test mode
										// and the status colored green or red.
										tv.setText(dateFormat.format(d) + " " + timeFormat.format(d) + " Serial:" + mymain.logic.serial + dash + " " + onlineStatus );
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMessage");
		}
	}

	/**
	 * Writes to standard output instead of Log; used by the downloadAll branch and by the QR code
	 * error path.
	 */
	private static void log(String string) {
		System.out.println(string);
	}

	/**
	 * Percent volume applied to media players as volume / 100f; the default 10 gives 0.1 on each
	 * channel.
	 */
	private int volume = 10;

	/**
	 * Last image passed to showMainImage; playBackground's completion handler shows it again when
	 * it is longer than 2 characters, and clearCart resets it.
	 */
	private String lastImage = "";

	/**
	 * Backing list of the cart adapter; addProduct and removeProduct change it on the UI thread,
	 * while clearCart clears it under the logic lock on the calling thread.
	 */
	public List<Product> productList = new ArrayList<Product>();

	public void setVolume(int volume1) { // range 0 - 100
		volume = volume1;

	}

	/**
	 * Plays a one-off sound from a path or URL on a new MediaPlayer; prepare() blocks the calling
	 * thread until the source is ready.
	 */
	public void setSound(final String file) {
		try {
			 MediaPlayer mediaPlayer = new MediaPlayer();
			 mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			 mediaPlayer.setDataSource(file);
			 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				 public void onCompletion(MediaPlayer mp) {
					 // Releasing in the completion callback frees each player after its sound
					 // ends, since no reference is kept.
					 mp.release();
				 }
			 });
			 mediaPlayer.prepare(); 
			 mediaPlayer.start();
			}
			catch (Exception e) {
			  e.printStackTrace();
			}
	}
	
	/**
	 * true wakes and holds the screen with a full wake lock and disables the keyguard; false
	 * releases the held lock if there is one.
	 */
	@SuppressWarnings("deprecation")
	public void setScreen(boolean b) {
		if (b == false) {
			if (wakeLock != null)
				wakeLock.release();
		}
		else {
			PowerManager pm = (PowerManager) mymain.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, not just keeping it on if
			// it already is.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wakeLock.acquire();
			KeyguardManager km = (KeyguardManager) mymain.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
			kl.disableKeyguard();
		}
	}

	/**
	 * Returns whether the id was absent when called; the list change itself happens later on the
	 * UI thread.
	 */
	public boolean addProduct(final Product product, final boolean atTop) {
		boolean isNew = true;
		// The scan runs on the calling thread before the posted removal and insert, so two quick
		// adds of the same id can both return true.
		for (int i = 0; i < productList.size(); i++) {
			if (product.getId() == (productList.get(i).getId())) {
				isNew = false;
				break;
			}
		}
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					// A matching id is removed first, so re-adding a product replaces its row and
					// moves it to the top or the end instead of duplicating it.
					for (int i = 0; i < productList.size(); i++) {
						if (product.getId() == (productList.get(i).getId())) {
							productList.remove(i);
							break;
						}
					}
					if (atTop)
						productList.add(0, product);
					else
						productList.add(product);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: addProduct");
		}
		return isNew;
	}

	/**
	 * Removes rows with a matching id on the UI thread; an unknown id leaves the list unchanged.
	 */
	public void removeProduct(final int product_id) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					for (int i = 0; i < productList.size(); i++) {
						if (product_id == (productList.get(i).getId()))
							productList.remove(i);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: removeProduct");
		}
	}

	/**
	 * Shows the cart, then records the new product's image path for displayProductInfo.
	 */
	public void showCart(Product newproduct) {
		showCart(1);
		if (newproduct != null) {
			String video = newproduct.getProductVideo();
			if (video == null)
				video = "";
			String image = newproduct.getImageUrl();
			// Paths of 2 characters or fewer after trimming are ignored, and the previous photo
			// stays.
			if (image.trim().length() > 2) {
				currentProductPhoto = image;
			}
		}
	}

	/**
	 * Sets the quantity of the row at index on the UI thread and rebinds a new adapter; an index
	 * out of range is caught and logged inside the runnable.
	 */
	public void updateView(int index, String quantity) {
		
		{
			final int i = index;
			final String q = quantity;
			mymain.runOnUiThread(new Runnable() {
				
				public void run() {
					try {
						
						productList.get(i).setQuantity(q);
							listView = (ListView) mymain.findViewById(R.id.list);
							if (listView != null) {
								
								if (mymain.logic.isEmployee) {
									adapter = new CustomListAdapter(mymain.logic, mymain, productList);
									listView.setAdapter(adapter);
								} else {
									adapter = new CustomListAdapter(mymain.logic, mymain, productList);
									listView.setAdapter(adapter);
								}
							}
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: updateView");
					}
				}
			});
		}
	}
	
	/**
	 * The argument only labels the log line. Stops the idle loop and any running video, switches
	 * to the cart layout, then binds the list.
	 */
	public void showCart(int where) {
		Log.e(TAG, "showCart source:" + where);
		 
		try {
			stopPlayingVideos(6);
			if (videoRunning == true)
				stopVideo();
			mymain.switchToCartView();
			try {
				Timer t = new Timer();
				// The task cancels itself on its first run, so binding happens once, 100 ms later,
				// on the UI thread; if the list view is not found yet, binding is skipped.
				t.schedule(new TimerTask() {
					public void run() {
						cancel();
						mymain.runOnUiThread(new Runnable() {
							public void run() {
								try {
									ListView lv = (ListView) mymain.findViewById(R.id.list);
									// Employee mode keeps one adapter and only notifies it of
									// changes; customer mode builds a new adapter on every call.
									if (mymain.logic.isEmployee) {

										if (lv != null) {
											if (adapter == null) {
												adapter = new CustomListAdapter(mymain.logic, mymain, productList);
												lv.setAdapter(adapter);
											} else {
												adapter.notifyDataSetChanged();
												lv.refreshDrawableState();
											}
										}
									} else if (lv != null) {
										adapter = new CustomListAdapter(mymain.logic, mymain, productList);
										lv.setAdapter(adapter);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(TAG, "Exception: showCart1");
								}
							}
						});
					}
				}, 100, 1000);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "Exception: setMainBackgroundVideo 3");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: showCart2");
		}
	}

	/**
	 * Returns the screen to its idle state: stops videos, restores the background image and
	 * banner, and empties the cart lists and the main image.
	 */
	public void clearCart() {
		Log.e(TAG, "clearCart");
		// Reset first so a later playBackground completion does not bring back the previous
		// product image.
		lastImage = "";
		 
		try {
			stopPlayingVideos(8);
			if (videoRunning == true) {
				stopVideo();
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.videoOverlay);
						if (mVideoView != null) {
							try {
								// Raises the overlay video above other surfaces only when a video
								// was running at the time of the call.
								mVideoView.setZOrderOnTop(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			if (myBackgroundImage != null)
			{
				RelativeLayout mRelativeLayout = (RelativeLayout) mymain.findViewById(R.id.relativeLayout);
		        mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(myBackgroundImage));

			}
			// Reapplies the cached banner so it keeps blinking after the reset.
			if (blinking) {
				setBlink(this.currentColor, this.currentBlink);
			}
			if (productList.size() > 0) {
				synchronized (mymain.logic) {
					productList.clear();	
				}
				
			}
			// The cart and mylist are cleared together, and only when the cart is non-empty.
			if (cart.size() > 0) {
				cart.clear();
				mylist.clear();
				
			}
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					ImageView mImageView = (ImageView) mymain.findViewById(R.id.mainImage);
					if (mImageView != null) {
						mImageView.setImageDrawable(null);
					}
				}
			});
			// Forces the next employee-mode showCart to create a fresh adapter instead of
			// notifying this one.
			adapter = null;
		} catch (Exception e) {
			Log.e(TAG, "Exception: clearCart");
			e.printStackTrace();
		}
	}

	/**
	 * Remembers the image for replay, raises the overlay video and decodes the file into the main
	 * image view.
	 */
	public void showMainImage(final String image) {
		try {
			lastImage = image;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.videoOverlay);
						if (mVideoView != null) {
							try {
							mVideoView.setZOrderOnTop(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A blank path still raises the overlay but leaves the current image in
						// place.
						if (image.trim().length() > 0) {
							ImageView mImageView = (ImageView) mymain.findViewById(R.id.mainImage);
							
							setImageUrl(mImageView, image, 400, 400);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Exception: showMainImage");
			e.printStackTrace();
		}
	}

	

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 1600x1200 image and a 400x400 request: halves are 800 and 600; at 1 both exceed 400, so 2;
	 * at 2 the width half is 400, not above 400, so the result is 2 and the bitmap decodes at
	 * 800x600.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // An image already within the requested size keeps a sample size of 1.
	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight 
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Decodes a local file in two passes: first bounds only, to pick a sample size, then pixels at
	 * that reduced size, which saves memory on large photos.
	 */
	public void setImageUrl(ImageView mImageView ,String image, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap is
		// allocated.
		BitmapFactory.decodeFile(image, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// When the file is missing or cannot be decoded, decodeFile returns null and the view is
		// cleared.
		mImageView.setImageBitmap(BitmapFactory.decodeFile(image, options));
	}
	
	/**
	 * Starts one download thread per call that saves into the videos folder without overwriting;
	 * this local shadows the field, so downloadAll's single thread is unaffected.
	 */
	public void downloadVideo(String url,String filename) {
		DownloadThread downloadThread;
		try {
			downloadThread = new DownloadThread(this, merchant_server, domain, serial, url, filename, "videos", false);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Exception: downloadVideo");
			downloadThread = null;
		}

		new Thread(downloadThread).start();
	}

	/**
	 * Same as downloadVideo but saves into the photos folder and passes override through.
	 */
	public void downloadPhoto(String url, String filename, boolean override) {
		DownloadThread downloadThread;

		try {
			downloadThread = new DownloadThread(this, merchant_server, domain, serial, url, filename, "photos", override);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Exception: downloadVideo");
			downloadThread = null;
		}

		new Thread(downloadThread).start();
	}
	
	/**
	 * Downloads a package into the public Downloads folder through DownloadManager, then on
	 * completion either flags a pending upgrade or starts it at once.
	 */
	public void installServiceApp(String url, String filename) {
		final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+  "/";
		final String fileName = destination+filename;

		File file = new File(fileName);
	    // An existing file with the same name is deleted first so the download can write to the
	    // same name.
	    if(file.exists()){
	    	file.delete();
	    }
	    final Uri uri = Uri.parse("file://" + fileName);
	    try{
	    
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setDescription("Kiosk Cart");
	        request.setTitle("kioskApp.apk");
	        synchronized (mymain.logic) {
		        // Records the target path on the logic object for the later upgrade step.
		        mymain.logic.destinationFile	= fileName;
	        }
	        request.setDestinationUri(uri);
	        final DownloadManager manager = (DownloadManager) mymain.getSystemService(Context.DOWNLOAD_SERVICE);           
	        final long downloadId = manager.enqueue(request);
	        final BroadcastReceiver receiver = new BroadcastReceiver() {
	            // Unregisters itself on its first broadcast, so it handles one completion only.
	            public void onReceive(Context context, Intent intent) {
	            	synchronized (mymain.logic) {
	            		mymain.unregisterReceiver(this);
	            		mymain.logic.downloadMime = manager.getMimeTypeForDownloadedFile(downloadId);
	            		mymain.logic.downloadURI = uri;
						// During a session the upgrade is deferred by setting needToUpgrade;
						// otherwise upgrade(3) runs right away.
						if (mymain.logic.IsinSession()) {
							mymain.logic.needToUpgrade = true;
						} else {
							mymain.logic.upgrade(3);
						}
	                	
					}
	            }
	        };
	        mymain.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	    } catch (Exception e) {
	        // On failure the exception message is also shown on the main message line.
	        Log.e("YourApp", "Well that didn't work out so well...");
	        Log.e("YourApp", e.getMessage());
	        setMessage(e.getMessage());
	    }
	}

	/**
	 * Same download-then-upgrade steps as installServiceApp, with the same description, title and
	 * completion handling.
	 */
	public void installApp(String url, String filename) {
		final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+  "/";
		final String fileName = destination+filename;

		File file = new File(fileName);
	    if(file.exists()){
	    	file.delete();
	    }
	    final Uri uri = Uri.parse("file://" + fileName);
	    try{
	    
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setDescription("Kiosk Cart");
	        request.setTitle("kioskApp.apk");
	        synchronized (mymain.logic) {
		        mymain.logic.destinationFile	= fileName;
	        }
	        request.setDestinationUri(uri);
	        final DownloadManager manager = (DownloadManager) mymain.getSystemService(Context.DOWNLOAD_SERVICE);           
	        final long downloadId = manager.enqueue(request);
	        final BroadcastReceiver receiver = new BroadcastReceiver() {
	            public void onReceive(Context context, Intent intent) {
	            	synchronized (mymain.logic) {
	            		mymain.unregisterReceiver(this);
	            		mymain.logic.downloadMime = manager.getMimeTypeForDownloadedFile(downloadId);
	            		mymain.logic.downloadURI = uri;
						if (mymain.logic.IsinSession()) {
							mymain.logic.needToUpgrade = true;
						} else {
							mymain.logic.upgrade(3);
						}
	                	
					}
	            }
	        };
	        mymain.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	    } catch (Exception e) {
	        Log.e("YourApp", "Well that didn't work out so well...");
	        Log.e("YourApp", e.getMessage());
	        setMessage(e.getMessage());
	    }
	}

	/**
	 * Ends the idle loop and suspends the main video view; videoRunning stays true until the
	 * posted runnable has run.
	 */
	public void stopVideo() {
		Log.e(TAG, "stopVideo");
		 
		stopPlayingVideos(7);
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.video);
						if (mVideoView != null) {
								mVideoView.suspend();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: stopVideo1");
					}
					videoRunning = false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: stopVideo2");
		}
	}

	/**
	 * Switches to the browser layout, enables JavaScript, raises render priority and loads the
	 * given address.
	 */
	public void openBrowser(final String path1) {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mymain.switchBrowser();
						WebView webview = (WebView) mymain.findViewById(R.id.webview);
						WebSettings settings = webview.getSettings();
						settings.setJavaScriptEnabled(true);
						settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
						webview.loadUrl(path1);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: openBrowser");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: openBrowser");
		}
	}

	
	
	/**
	 * Plays the bundled spinner from the raw resources on the wait view and sets it to loop once
	 * prepared.
	 */
	public void playWait() {
		try {
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						 Log.e(TAG, "runOnUiThread: playWait");
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.waitVideo);
						if (mVideoView != null) {
							// The android.resource URI builds the address of a raw resource from
							// the package name and resource id.
							mVideoView.setVideoURI(Uri.parse("android.resource://" + mymain.getPackageName() + "/" + R.raw.spinner));
							mVideoView.requestFocus();
							mVideoView.start();
							mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mediaPlayer) {
									try {
										mediaPlayer.setLooping(true);
										mediaPlayer.start();
									} catch (Exception ex) {
										ex.printStackTrace();
										Log.e(TAG, "Exception: setMainBackgroundVideo 3.1");
									}
								}
							});
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, "Exception: setMainBackgroundVideo 3");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMainBackgroundVideo 2");
		}
	}
	
	/**
	 * Plays a muted background video. "random" and "timer" rotate through the files in the first
	 * directory under /storage/, and any other name is played from there as given. When external
	 * storage is not mounted, the file is looked up under /videos/.
	 */
	public void setMainBackgroundVideo(final String ofname) {
		try {
			String path1 = "/storage/";
			String fname = ofname;
			File file = null;
			if (Boolean.valueOf(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
				// We can read and write the media
		                Log.d("Files", "Path: " + path1);
		                File directory = new File(path1);
		                File[] files = directory.listFiles();
		                Log.d("Files", "Size: " + files.length);
		                if(files.length > 0)
		                {
		                   Log.d("Files", "FileName:" + files[0].getName());
		                   // The first entry of /storage/ becomes the media directory; the list
		                   // order comes from listFiles and is not sorted.
		                   path1 = "/storage/" + files[0].getName();
		                }
		                File directory3 = new File(path1);
		                File[] files3 = directory3.listFiles();
		                // Rotation applies only when the directory holds at least 4 entries; with
		                // fewer, "random" or "timer" are used as literal file names.
		                if (files3 != null && files3.length > 3 && (fname.equals("random") || fname.equals("timer"))) {
		                	int checked = 0;
		                	// Walks at most one full pass, skipping hidden names and names not
		                	// ending in ".mp4". For the listing [".x", "a.mp4", "b.txt", "c.mp4"]
		                	// starting at 0, the first call picks "a.mp4" and leaves currentFile
		                	// at 2, and the next call picks "c.mp4".
		                	do {
		                		fname = files3[currentFile].getName();
		                		currentFile++;
			                	if (currentFile >= files3.length)
			                		currentFile = 0;
		                	} while ((fname.startsWith(".") || !fname.toLowerCase().endsWith(".mp4")) && ++checked < files3.length);
		                	// If a full pass finds no playable file, the original name is used and
		                	// usually fails the exists check below.
		                	if (fname.startsWith(".") || !fname.toLowerCase().endsWith(".mp4"))
		                		fname = ofname;
		                	
		                }
																
				file = new File(path1 + "/" + fname);
			} else {	
				path1 = "/videos/";
				file = new File(path1 + "/" + fname);
			}
			Log.e(TAG, "setMainBackgroundVideo: " + path1 +"/" + fname);
			// A missing file returns without changing the view, so the current video keeps
			// playing.
			if(!file.exists()){
				return;
			}
			if (mymain == null)
				return;
			final String path1f = path1;
			final String fnamef = fname;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						 Log.e(TAG, "runOnUiThread: setMainBackgroundVideo");
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.videoBackgroundMain);
						if (mVideoView != null) {
							mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	 							public void onCompletion(MediaPlayer mp) {
	 								bgVideoRunning = false;
	 								// In rotation mode each finished clip schedules a task that
	 								// runs at once, cancels its timer and calls this method with
	 								// "timer" to load the next file.
	 								if (ofname.equals("random") || ofname.equals("timer")) {
										try {
											bgVideoLooping = true;
								        	videoTimer = new Timer();
									        videoTimer.schedule(new TimerTask() {
												public void run() {
													videoTimer.cancel();
													setMainBackgroundVideo("timer");
												}
									        }, 0, 100);
										} catch (Exception ex) {
											ex.printStackTrace();
											Log.e(TAG, "Exception: setMainBackgroundVideo 3");
										}
									}
								}
	 							});
							mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							    @Override
							    public boolean onError(MediaPlayer mp, int what, int extra) {
							        Log.e(TAG, "setMainBackgroundVideo: ErrorListener");
							        // An error stops the rotation because no completion event will
							        // follow; returning true also suppresses the default error
							        // dialog.
							        bgVideoRunning = false;
							        bgVideoLooping = false;
							        return true;
							    }
							});
							mVideoView.setVideoPath("file:///" + path1f+ "/" + fnamef);
							mVideoView.setMediaController(null);
							mVideoView.requestFocus();
							mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mediaPlayer) {
									// The background video is always muted, whatever the volume
									// field says.
									mediaPlayer.setVolume(0.0f,0.0f);
									if (ofname.equals("random") || ofname.equals("timer")) {
										// Rotation clips play once so the completion handler can
										// move on; a named clip loops forever.
										mediaPlayer.setLooping(false);
										bgVideoLooping = true;
									} else
										mediaPlayer.setLooping(true);
									
									if (hold_videos == false)
										mediaPlayer.start();
									// Marked running even when hold_videos prevents start().
									bgVideoRunning = true;
								}
							});
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, "Exception: setMainBackgroundVideo 3");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setMainBackgroundVideo 2");
		}
	}


	/**
	 * Plays a background video with sound on the background layout, then returns to the cart when
	 * it ends. Only "random" rotates, without filtering, through every entry of the media
	 * directory, using the same currentFile index as setMainBackgroundVideo.
	 */
	public void playBackground(String ofname) {
		try {
			String path1 = "/storage/";
			String fname = ofname;
			File file = null;
			if (Boolean.valueOf(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
				// We can read and write the media
		                Log.d("Files", "Path: " + path1);
		                File directory = new File(path1);
		                File[] files = directory.listFiles();
		                Log.d("Files", "Size: "+ files.length);
		                if(files.length > 0)
		                {
		                   Log.d("Files", "FileName:" + files[0].getName());
		                   path1 = "/storage/" + files[0].getName();
		                   // The listing is replaced by the contents of the chosen media
		                   // directory, so rotation indexes files inside it.
		                   files = new File(path1).listFiles();
		                }
		                if (files.length > 0) {
		                	if (fname.equals("random")) {
			                		fname = files[currentFile].getName();
			                		currentFile++;
			                	if (currentFile >= files.length)
			                		currentFile = 0;
			                	
		                	} 
		                	
		                }					
				file = new File(path1 + "/" + fname);
			} else {	
				path1 = "/videos/";
				file = new File(path1 + "/" + fname);
			}
			Log.e(TAG, "playBackground: " + path1 +"/" + fname);
			if(!file.exists()){
				return;
			}
			if (mymain == null)
				return;
			final String path1f = path1;
			final String fnamef = fname;
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						 Log.e(TAG, "runOnUiThread: playBackground");
						// Switching layouts replaces the views, so the subject, QR code and banner
						// are reapplied right after.
						mymain.switchToVideoBackgroundView();
						VideoView mVideoView = (VideoView) mymain.findViewById(R.id.videoBackground);

						setSubject(currentSubject);
						synchronized (mymain.logic) {
							setQRCode(false, mymain.logic.show_qr_code);
						}
						
						if (!currentBlink.equals("") && !currentColor.equals("off")) {
							setBlink(currentColor, currentBlink);
						}
						mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 							// When the clip ends: restores the background image, shows the cart,
 							// reapplies the banner and subject, and shows the remembered product
 							// image if one exists.
 							public void onCompletion(MediaPlayer mp) {
 								if (myBackgroundImage != null)
 								{
 								    RelativeLayout mRelativeLayout = (RelativeLayout) mymain.findViewById(R.id.relativeLayout);
 								    mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(myBackgroundImage));

 								}
 								showCart(2);
								if (!currentBlink.equals("") && !currentColor.equals("off")) {
									setBlink(currentColor, currentBlink);
								}
								setSubject(currentSubject);
								if (lastImage.length() > 2)
									showMainImage(lastImage);
							}
 							});
						mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						    @Override
						    public boolean onError(MediaPlayer mp, int what, int extra) {
						        Log.e(TAG, "playBackground: ErrorListener");
						        return true;
						    }
						});
						mVideoView.setVideoPath("file:///" + path1f+ "/" + fnamef);
						mVideoView.setMediaController(null);
						mVideoView.requestFocus();
						mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mediaPlayer) {
								// Uses the volume field, so volume 10 plays at 0.1 on each
								// channel.
								mediaPlayer.setVolume(volume / 100f, volume / 100f);
								if (hold_videos == false)
									mediaPlayer.start();
								
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, "Exception: playBackground 3");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: playBackground 2");
		}
	}

	/**
	 * Returns the current time; playVideo uses it to stamp lastImageShowed.
	 */
	Date getDate() {
		Date mydate = new java.util.Date(System.currentTimeMillis());
		return mydate;
	}
	
	/**
	 * Plays a muted product video that restarts itself while its view is visible. Returns false
	 * when the file exists in neither location checked, and true once playback has been posted.
	 */
	public boolean  playProductVideo(final String filename) {
		 
		 
		try {
			
			Log.e(TAG, "playProductVideo " + filename);
			File file;
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				// We can read and write the media
				file = new File(Environment.getExternalStorageDirectory().getPath()+ "/videos/" + filename);
			} else {
				file = new File("/videos/" + filename);
			}
			File path3 = new File(filesPath + "videos/" + filename);
			
			// The file must exist either under the external videos folder or under filesPath +
			// "videos/".
			if (!file.exists() && !path3.exists()) {
				videoRunning = false;
				return false;
			}
			
			if (mymain == null) {
				return false;
			}
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Log.e(TAG, "runOnUiThread: playProductVideo 3");
						final VideoView myVideoView = (VideoView) mymain.findViewById(R.id.productVideo);
						if (myVideoView != null) {
							try {
								// Puts the product video surface above the other views so it is
								// not hidden behind them.
								myVideoView.setZOrderOnTop(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
							
							myVideoView.setVideoPath("file:///" + filesPath + "videos/" + filename);
							myVideoView.setMediaController(null);
							myVideoView.bringToFront();
							myVideoView.requestFocus();
							myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mediaPlayer) {
									mediaPlayer.setVolume(0.0f,0.0f);
									
									if (hold_videos == false)
										mediaPlayer.start();
									
								}
							});

							myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 							public void onCompletion(MediaPlayer mp) {
								// Restarting through this method repeats the existence check each
								// time; hiding the view ends the loop at the next completion.
								if (myVideoView.getVisibility() == View.VISIBLE)
									playProductVideo(filename);	
								 
							}});
							

							myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							    @Override
							    public boolean onError(MediaPlayer mp, int what, int extra) {
							        Log.d("video", "setOnErrorListener ");
							        return true;
							    }
							});
							
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: playProductVideo 3");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: playProductVideo 2");
		}
		return true;
	}
	
	/**
	 * Plays one video entry on the main video view. The where argument is not read, and a call
	 * made while videoRunning is true returns at once.
	 */
	public void playVideo(final Video video, int where) {
		try {
			if (videoRunning)
				return;
			// Set before any check so a second caller is blocked at once; every early return below
			// clears it again.
			videoRunning = true;
			final File file;
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				// We can read and write the media
				file = new File(Environment.getExternalStorageDirectory().getPath()+ "/videos/" + video.file_name);
			} else {
				file = new File("/videos/" + video.file_name);
			}
			File path3 = new File(filesPath + "videos/" + video.file_name);
			if ((!file.exists()) && (!path3.exists())) {
				videoRunning = false;
				return;
			}
			if (mymain == null) {
				videoRunning = false;
				return;
			}
			// Entries ending in ".png" are shown as the main image for the current cycle and clear
			// the flag immediately, so the loop moves on at its next tick.
			if (video.file_name.endsWith(".png")) {
				lastImageShowed = getDate().getTime();
				showMainImage(filesPath + "videos/" + video.file_name);
				videoRunning = false;
				return;
			}
			
			mymain.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mymain.switchToVideoView(false);

						final VideoView mVideoView = (VideoView) mymain.findViewById(R.id.video);
						if (mVideoView != null) {
							
							mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	 							public void onCompletion(MediaPlayer mp) {
	 								videoRunning = false;
	 							}
							});
							mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							    @Override
							    public boolean onError(MediaPlayer mp, int what, int extra) {
							        Log.d("video", "setOnErrorListener ");
							        videoRunning = false;
							        return true;
							    }
							});
							// The path is passed to Uri.parse without a scheme.
							mVideoView.setVideoURI(Uri.parse(filesPath + "videos/" + video.file_name));
							mVideoView.setMediaController(null);
							mVideoView.requestFocus();
							mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mediaPlayer) {
									mediaPlayer.setVolume(volume / 100f, volume / 100f);
									if (hold_videos == false){
										// The play counter grows only when playback actually
										// starts, not when hold_videos holds it.
										video.played++;
										mediaPlayer.start();
									}
									// Reapplies the subject because switchToVideoView replaced the
									// layout.
									setSubject(currentSubject);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Exception: playVideo 3");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: playVideo 2");
		}
	}
	
	/**
	 * Deletes a file given relative to the external storage root, or to /videos/ when storage is
	 * not mounted, refusing any name that resolves outside that folder.
	 */
	public void deleteVideo(String filename) {
		try {
			File file;
			Log.e(TAG, "deletevideo: " + filename);
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			File base;
			if (isSDPresent) {
				// We can read and write the media
				base = new File(Environment.getExternalStorageDirectory().getPath());
				file = new File(Environment.getExternalStorageDirectory().getPath()+ "/" + filename);
			} else {
				base = new File("/videos/");
				file = new File("/videos/" + filename);
			}
			// A name such as "../etc/x" resolves outside the base and is rejected and logged
			// without deleting anything.
			if (!isInsideFolder(base, file)) {
				Log.e(TAG, "deletevideo: outside of folder " + filename);
				return;
			}
			if (file.exists())
				file.delete();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: deletevideo");
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test; getCanonicalPath may throw IOException.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling with the same prefix from matching: with base
		// "/sdcard", the file "/sdcard2/x" does not start with "/sdcard/".
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

	private int xi;

	/**
	 * Starts a 1-second timer that plays, one after another, the logic.videos entries flagged
	 * idle_loop, until stopPlayingVideos clears the flag.
	 */
	public void playVideoLoop() {
		

		try {
			synchronized (mymain.logic) {
				// With no videos, or none flagged idle_loop, nothing is scheduled and the current
				// view stays.
				if (mymain.logic.videos.size() == 0)
					return;
				int found = 0;
				for (int i = 0; i < mymain.logic.videos.size(); i++) {
					if (mymain.logic.videos.get(i).idle_loop) {
						found = 1;
						break;
					}
				}
				if (found == 0)
					return;
				
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						mymain.switchToVideoView(false);
						
					}
				});
				playingVideoLoop = true;
				videoTimer = new Timer();
		        videoTimer.schedule(new TimerTask() {
					public void run() {
						try {
							// Cancelling here is how stopPlayingVideos, stopVideo, showCart and
							// clearCart end the loop.
							if (!playingVideoLoop) {
								videoTimer.cancel();
								return;
							}
							// A new entry is chosen only after the previous one reported
							// completion, an error, or a .png display.
							if (videoRunning == false) {
								Video video = null;
								// Starts at currentVideo and skips non-idle entries with
								// wraparound. With [A idle, B not, C idle] and currentVideo 0, A
								// plays and the index becomes 1; on the next free tick B is
								// skipped, C plays and the index wraps to 0.
								do {
									synchronized (mymain.logic) {
										if (currentVideo < mymain.logic.videos.size()) {
											video = mymain.logic.videos.get(currentVideo);
											if (!video.idle_loop)
												currentVideo++;
											
											if (currentVideo == mymain.logic.videos.size())
												currentVideo = 0;
										} else {
											currentVideo = 0;
										}
									
										
									}
								} while (video != null && !video.idle_loop);
								playVideo(video, 1);
								// After playing, the index moves past the played entry so the next
								// search starts after it.
								currentVideo++;
								synchronized (mymain.logic) {
									if (currentVideo == mymain.logic.videos.size())
										currentVideo = 0;
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "Exception: playVideoLoop 2");
						}
					}
				}, 1000, 1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: playVideoLoop");
		}
	}
	
	/**
	 * Dispatches on params[0]; unknown commands are ignored. Most branches read params[1] and
	 * later elements without checking the array length first.
	 */
	public void ProcessMessage(final String params[]) {
		// Format: id, name with "&comma;" standing for a comma, quantity, price, total, image
		// path, and an optional video. For example ["insert","12","Salt&comma;
		// sea","1","2.00","2.00","a.png"] adds "Salt, sea" at the top of the list.
		if (params[0].equals("add") || params[0].equals("insert")) {
			Product product = new Product();

			product.setId(Integer.parseInt(params[1]));
			product.setName(params[2].replace("&comma;", ","));
			product.setQuantity(params[3]);
			product.setPrice(params[4]);
			product.setTotal(params[5]);
			product.product_image_url = params[6];
			if (params.length >= 8)
				product.setProductVideo(params[7]);
			// "insert" puts the row at the top; "add" appends it.
			addProduct(product, params[0].equals("insert"));
			// Employee mode updates the list without switching to the cart view or recording the
			// product photo.
			if (!mymain.logic.isEmployee) {
				showCart(product);
			}
			BaseProduct bp ;
			synchronized (mymain.logic) {
				// Both branches below hide the nutrition panel; the product lookup only decides
				// whether the frame is found before or inside the posted runnable.
				bp = mymain.logic.products.get(product.getId());
			}
			
			if (bp != null) {
				ProductNutritionFacts p  = bp.nutritionFacts;
				final FrameLayout fl_nutritional_facts = (FrameLayout)  mymain.findViewById(R.id.fl_nutritional_facts);

				mymain.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (fl_nutritional_facts != null)
								fl_nutritional_facts.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "Exception: setline3 3");
						}
					}
				});				
			}
			else {
				
				mymain.runOnUiThread(new Runnable() {
					public void run() {
						FrameLayout fl_nutritional_facts = (FrameLayout)  mymain.findViewById(R.id.fl_nutritional_facts);
						if (fl_nutritional_facts != null)
							fl_nutritional_facts.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			// An active combo deal is redrawn 2 s after each added product.
			if (combo_deal != null)
			{
				try {
					Timer t = new Timer();
			        t.schedule(new ComboTimer(), 2000, 1000);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Exception: setline3 3");
				}
			}
		} else if (params[0].equals("remove")) {
			// The id must parse as an integer; a NumberFormatException is not caught in this
			// branch.
			removeProduct(Integer.parseInt(params[1]));
			try {
				showCart(4);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (params[0].equals("subject")) {
			String text = params[1];
			try {
				setSubject(text);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (params[0].equals("message")) {
			String text = params[1];
			try {
				setMessage(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("message2")) {
			String text = params[1];
			try {
				setMessage2(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("message3")) {
			// "message3" and "message3a" both update the same view.
			String text = params[1];
			try {
				setMessage3a(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("message3a")) {
			String text = params[1];
			try {
				setMessage3a(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if (params[0].equals("message3b")) {
			String text = params[1];
			try {
				setMessage3b(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		} else if (params[0].equals("message4")) {
			String text = params[1];
			try {
				setMessage4(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("cartTotal")) {
			String text = params[1];
			try {
				setCartTotal(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("cartDiscount")) {
			String text = params[1];
			try {
				setCartDiscount(text);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (params[0].equals("cartSalestax")) {
			String text = params[1];
			try {
				setCartSalestax(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("sound")) {
			String wav_file = params[1];
			try {
				setSound(wav_file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		else if (params[0].equals("blink")) {
			try {
				// The banner text is optional; without it the banner is shown empty.
				if (params.length > 2) {
					String blinkText = params[2];
					setBlink(params[1], blinkText);
				} else {
					setBlink(params[1], "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("browser")) {
			String browser = params[1];
			try {
				openBrowser(browser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("clear")) {
			try {
				// Returns to the main view only when the idle loop was running; in every case the
				// six text lines are blanked.
				if (playingVideoLoop) {
					mymain.switchTomainView(true);
					stopPlayingVideos(12);
					stopVideo();
				}
				setMessage("");
				setSubject("");
				setMessage2("");
				setMessage3a("");
				setMessage3b("");
				setMessage4("");

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("quit")) {
			// Exits through the activity with code 1.
			mymain.doExit(1);
		} else if (params[0].equals("download")) {
			try {
				String url = params[1];
				String file = params[2];
				downloadVideo(url,file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (params[0].equals("downloadAll")) {
			// Creates the bulk downloader at most once; when logic.systemIsExising is true it is
			// created but not started, and later commands still skip it because the field is set.
			try {
				if (downloadThread == null) {
					try {
						downloadThread = new DownloadThread(this, merchant_server, domain, serial, null, null, "videos",false);
					} catch (IOException e) {
						e.printStackTrace();
						log("Exception: initSettings1");
					} catch (InterruptedException e) {
						e.printStackTrace();
						log("Exception: initSettings2");
					}
					if (!mymain.logic.systemIsExising) {
						new Thread(downloadThread).start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		} else if (params[0].equals("line")) {
			
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
							try {
								// Expects a line number, an icon name and text; setLine posts its
								// own update, so this runnable adds one more hop.
								setLine(Integer.parseInt(params[1]), params[2], params[3]);
							} catch (Exception e) {
								e.printStackTrace();
							}
					 }
				 }
			});
		} else if (params[0].equals("playBackground")) {
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
							try {
								// Without a file name the command does nothing; playBackground
								// then does its file work on the UI thread.
								if (params.length > 1)
									playBackground(params[1]);
							} catch (Exception e) {
								e.printStackTrace();
							}
					 }
				 }
			});
		} else if (params[0].equals("deletevideo")) {
			
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
							try {
								// Deletion goes through the folder check in deleteVideo.
								if (params.length > 1)
									deleteVideo(params[1]);
							} catch (Exception e) {
								e.printStackTrace();
							}
					 }
				 }
			});
	
			
		} else if (params[0].equals("background")) {
			
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
							try {
								setBackground(params[1]);
							} catch (Exception e) {
								e.printStackTrace();
							}
					 }
				 }
			});

	
		} else if (params[0].equals("photo")) {
			
			try {
				// Shows the cart and then the given image path.
				addPhoto(params[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
			
		} else if (params[0].equals("volume")) {
			
			if (params.length > 0) {
				try {
					// Takes a percent from 0 to 100, stored for later video playback.
					setVolume(Integer.parseInt(params[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (params[0].equals("brightness")) {
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
							 try {
								    // Maps 0 to 255 onto the window's 0 to 1 brightness scale; 128
								    // becomes about 0.502.
								    float backLightValue = Integer.parseInt(params[1]) / 255.0f;
								    WindowManager.LayoutParams layout = mymain.getWindow().getAttributes();
								    layout.screenBrightness = backLightValue;
								    mymain.getWindow().setAttributes(layout);
							 } catch (Exception e) {
								e.printStackTrace();
							 }
						}
					}
			}); 

		} else if (params[0].equals("screen")) {
			mymain.runOnUiThread(new Runnable() {
				 public void run() {
					 if (params.length > 0) {
						try {
							// Only the exact string "on" keeps the screen awake; any other value
							// releases the lock.
							setScreen(params[1].equals("on") ? true : false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					 }
				 }
			});   
		}
	}
	
	/**
	 * Sets text and icon for one of seven rows on the multiple-row layout, then fades the row in.
	 */
	private void setLine(int line, final String icon, final String text)
	{
		int resourceKey=0;
		int imageKey=0;
		int frameKey=0;
		
		// Line numbers 1 to 7 select the matching item, icon and frame ids; other values leave all
		// three at 0.
		switch (line) {
		case 1: resourceKey = R.id.item1; imageKey = R.id.icon1; frameKey= R.id.frame1; break;
			case 2: resourceKey = R.id.item2;imageKey = R.id.icon2; frameKey= R.id.frame2; break;
			case 3: resourceKey = R.id.item3;imageKey = R.id.icon3; frameKey= R.id.frame3; break;
			case 4: resourceKey = R.id.item4;imageKey = R.id.icon4; frameKey= R.id.frame4; break;
			case 5: resourceKey = R.id.item5;imageKey = R.id.icon5; frameKey= R.id.frame5; break;
			case 6: resourceKey = R.id.item6;imageKey = R.id.icon6; frameKey= R.id.frame6; break;
			case 7: resourceKey = R.id.item7;imageKey = R.id.icon7; frameKey= R.id.frame7; break;
		}
		Log.e(TAG, "setLine: " +text);
		try {
			final int finalResourceKey = resourceKey;
			final int finalImageKey = imageKey;
			final int finalFrameKey = frameKey;
			mymain.runOnUiThread(new Runnable() {
			     public void run() {
			    	 	// Switches to the row layout on every call, before the row is looked up.
			    	 	mymain.switchToMultipleView();
			    	 	TextView tv = (TextView) mymain.findViewById(finalResourceKey);
			    	 	if (tv != null) {
			    	 		
							Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
							tv.setTypeface(myTypeface);
							tv.setText(text);
							tv.setTextColor(Color.parseColor("#e8c209"));
							try {
								ImageView im = ((ImageView) mymain.findViewById(finalImageKey));
								Context ctx = im.getContext();
								// The icon is found by its drawable name, so the command can name
								// any drawable in the package.
								im.setImageResource(ctx.getResources().getIdentifier(
										icon, "drawable", ctx.getPackageName()));
							}
							catch (Exception e) {
								e.printStackTrace();	
							}
							FrameLayout fl = ((FrameLayout) mymain.findViewById(finalFrameKey));
							// The frame starts fully transparent so FadeTimer can raise it step by
							// step.
							fl.setAlpha((float) 0.0);
							
							try {
								Timer t = new Timer();
						        // A new timer per call steps alpha by 0.05 every 50 ms, about 20
						        // ticks or one second until it reaches 1.0.
						        t.schedule(new FadeTimer(finalFrameKey), 0, 50);
							} catch (Exception ex) {
								ex.printStackTrace();
								Log.e(TAG, "Exception: setline3 3");
							}
			    	 	}
			     }
            });
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: setLine");
		}
	}

	/**
	 * Runs showCart on the UI thread, then shows the image when its trimmed path is longer than 2
	 * characters.
	 */
	private void addPhoto(final String img) {
		mymain.runOnUiThread(new Runnable() {
		     public void run() {
		    	 showCart(5);
		    	 if (img.trim().length() > 2) {
		    		 showMainImage(img);
		    	 }
		     }
       });
		
	}
	
	/**
	 * Draws a 300x300 QR code linking to this kiosk's vend page and sets its visibility from show.
	 * The first argument is not read.
	 */
	public void setQRCode(boolean eraseOrAdd, final boolean show) {
		try {
			// No QR code is drawn for a null or "demo" domain, before logic.doneSettings, or while
			// logic.isOutOfService() is true.
			if (domain == null)
				return;
			if (domain.equals("demo"))
				return;
			if (!mymain.logic.doneSettings)
				return;
			if (mymain.logic.isOutOfService())
				return;
			// The timestamp taken here becomes the qrid parameter, so each rendering encodes a
			// different URL.
			final long t = new Date().getTime();
			mymain.runOnUiThread(new Runnable() {
			     public void run() {
					 try {
						 	ImageView imageQR = (ImageView) mymain.findViewById(R.id.imageQR);
						 	if (imageQR != null) {
						 		if (!show)
						 			imageQR.setVisibility(View.GONE);
						 		else 
						 			imageQR.setVisibility(View.VISIBLE);
						 		try {
								 	String url = "https://" + domain + ".cards.example/vend/" + serial + "?location=" + mymain.logic.location_id + "&qrid=" + t;
								 	// The domain "frsh" uses a different host and query layout
								 	// with the same serial, location and qrid values.
								 	if (domain.equals("frsh"))
								 		url= "https://partner-shop.example/?serial=" + serial + "&location=" + mymain.logic.location_id + "&qrid=" + t;
								 	bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 300,300);
									Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565);
									// Copies the bit matrix into the bitmap one pixel at a time:
									// set bits become black and clear bits white.
									for (int x = 0; x < 300; x++) {
									   for (int y = 0; y < 300; y++) {
									      bmp.setPixel(x, y,bitMatrix.get(x, y) == true ? Color.BLACK : Color.WHITE);
									   }
									}
									imageQR.setImageBitmap(bmp);
								 } catch (Exception e) {
								 	// Encoding failures are printed to standard output and leave
								 	// the previous QR image in place.
								 	log("Could not generate QR Code, IOException :: " + e.getMessage());
								 }
						 	}
					 } catch (Exception ex) {
						 ex.printStackTrace();
					 }
			     }
	          });
        
		} catch (Exception e) {
			Log.e(TAG, "Exception: showImage");
			e.printStackTrace();
		}
	}
	
	/**
	 * Last encoded matrix, overwritten on every setQRCode render; the writer below is shared by
	 * all renders.
	 */
	private BitMatrix bitMatrix;
	QRCodeWriter qrCodeWriter = new QRCodeWriter();
	/**
	 * Starts a logo download into the photos folder, then shows photos/logo.png in the customer
	 * logo view.
	 */
	public void setCustomer() {
		try {
			
			if (domain == null)
				return;
			if (domain.equals("demo"))
				return;
			// The download runs on its own thread and does not overwrite, so the view shows
			// whatever logo.png already exists when the runnable runs.
			downloadPhoto("https://" + domain + ".cards.example/services/show_logo?domain=" + domain, "logo.png",false);
			mymain.runOnUiThread(new Runnable() {
			     public void run() {
					 try {
						 	ImageView imageQR = (ImageView) mymain.findViewById(R.id.customerlogo);
						 	if (imageQR != null) {
						 		
						 		setImageUrl(imageQR, filesPath + "photos/logo.png", 400,400);
						 	}
					 } catch (Exception ex) {
						 ex.printStackTrace();
					 }
			     }
	          });
        
		} catch (Exception e) {
			Log.e(TAG, "Exception: showImageCustomer");
			e.printStackTrace();
		}
	}

	
	/**
	 * Keep-open flag for the feedback dialog; showHappyDialog sets it on open and the auto-close
	 * timer clears it before closing.
	 */
	boolean donotcloseHappyDialog = true;
	/**
	 * Root directory for downloaded media, set by the constructor.
	 */
	public String filesPath;

	public void setBackground(final String file) 
	{
		 
	}

	HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Cleared together with cart in clearCart.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	
	/**
	 * One-shot task that fills the combo deal panel with category names and price, then plays the
	 * combo animation.
	 */
	class ComboTimer extends TimerTask {
		public void run() {
			
			// Cancelling at the start makes the task run once even though it is scheduled with a 1
			// s period.
			cancel();
			mymain.runOnUiThread(new Runnable() {
			     public void run() {
			    	 FrameLayout fl_offer_combo_deals = (FrameLayout)  mymain.findViewById(R.id.fl_offer_combo_deals);
			    	 if (fl_offer_combo_deals!= null) {
			    		 
			    		 fl_offer_combo_deals.bringToFront();
			    	 	TextView deal = (TextView) mymain.findViewById(R.id.comboDeals);
			    	 	if (deal != null)
			    	 		deal.setText(combo_deal.name);
			    	 	int item_count = 0;
			    	 	// Each category id above 0 shows its slot and counts toward item_count; a
			    	 	// category id not found in logic.product_categories leaves that slot's
			    	 	// text unchanged.
			    	 	if (combo_deal.category1_id > 0) {
			    	 		FrameLayout fl_product1 = (FrameLayout)  mymain.findViewById(R.id.fl_product1);
			    	 		fl_product1.setVisibility(View.VISIBLE);
			    	 		item_count++;
							TextView product1 = (TextView) mymain.findViewById(R.id.product1);
							if (product1 != null) { 
								Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
								product1.setTypeface(myTypeface);
								for (int m = 0; m < mymain.logic.product_categories.length(); m++)
								{
									JSONObject pc = null;
									try {
										pc = mymain.logic.product_categories.getJSONObject(m);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										// A null pc from a failed getJSONObject throws
										// NullPointerException, which this JSONException catch
										// does not handle.
										int cid = pc.getInt("id");
										if ( cid == combo_deal.category1_id ) {
											product1.setText(pc.getString("name"));
											product1.setTextColor(Color.parseColor("#e8c209"));
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
			    	 	}
			    	 	if (combo_deal.category2_id > 0) {
			    	 		item_count++;
			    	 		FrameLayout fl_product2 = (FrameLayout)  mymain.findViewById(R.id.fl_product2);
			    	 		fl_product2.setVisibility(View.VISIBLE);
							TextView plus1 = (TextView) mymain.findViewById(R.id.plus1);
							plus1.setVisibility(View.VISIBLE);
							plus1.setText("+");
							TextView product2 = (TextView) mymain.findViewById(R.id.product2);
							if (product2 != null) { 
								Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
								product2.setTypeface(myTypeface);
								for (int m = 0; m < mymain.logic.product_categories.length(); m++)
								{
									JSONObject pc = null;
									try {
										pc = mymain.logic.product_categories.getJSONObject(m);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										int cid = pc.getInt("id");
										if ( cid == combo_deal.category2_id ) {
											product2.setText(pc.getString("name"));
											product2.setTextColor(Color.parseColor("#e8c209"));
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
			    	 	}
			    	 	if (combo_deal.category3_id > 0) {
			    	 		item_count++;
			    	 		FrameLayout fl_product3 = (FrameLayout)  mymain.findViewById(R.id.fl_product3);
			    	 		fl_product3.setVisibility(View.VISIBLE);
							TextView plus2 = (TextView) mymain.findViewById(R.id.plus2);
							plus2.setVisibility(View.VISIBLE);
							plus2.setText("+");
							TextView product3 = (TextView) mymain.findViewById(R.id.product3);
							if (product3 != null) { 
								Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
								product3.setTypeface(myTypeface);
								for (int m = 0; m < mymain.logic.product_categories.length(); m++)
								{
									JSONObject pc = null;
									try {
										pc = mymain.logic.product_categories.getJSONObject(m);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										int cid = pc.getInt("id");
										if ( cid == combo_deal.category3_id ) {
											product3.setText(pc.getString("name"));
											product3.setTextColor(Color.parseColor("#e8c209"));
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
			    	 	}
			    	 	String price ="";
			    	 	FrameLayout fl_comboFor = (FrameLayout)  mymain.findViewById(R.id.fl_comboFor);
			    	 	fl_comboFor.setVisibility(View.VISIBLE);
			    	 	TextView plus3 = (TextView) mymain.findViewById(R.id.plus3);
						plus3.setVisibility(View.VISIBLE);
						plus3.setText("=");
			    	 	TextView comboFor = (TextView) mymain.findViewById(R.id.comboFor);
						if (comboFor != null) { 
							Typeface myTypeface = Typeface.createFromAsset(mymain.getAssets(), "fonts/Conduit-ITC.ttf");
							comboFor.setTypeface(myTypeface);
							
							// "####0.00" always gives two decimals and no grouping, and the
							// comma-to-dot replace normalizes locales that use a decimal comma:
							// 5.5 becomes "5.50", and 1234.5 becomes "1234.50".
							DecimalFormat df = new DecimalFormat("####0.00",new DecimalFormatSymbols(new Locale(mymain.logic.language, mymain.logic.country)));
							// The currency goes after the amount with a space when logic.hebrew is
							// set, directly after it when default_language_id is 21, and before it
							// otherwise.
							if (mymain.logic.hebrew) {
								price = df.format(combo_deal.price).replace(',', '.');
								price = price + " " + mymain.logic.messages.getString("KEY_CURRENCY");

							} else if (mymain.logic.default_language_id == 21) { 
								price = df.format(combo_deal.price).replace(',', '.');
								price = price + mymain.logic.messages.getString("KEY_CURRENCY");
							} else{
								price = mymain.logic.messages.getString("KEY_CURRENCY");
								price = price + df.format(combo_deal.price).replace(',', '.');
							}
							comboFor.setText(price);
							comboFor.setTextColor(Color.parseColor("#00FF00"));
						}
						// With two items the price moves into the third slot and the second sign
						// becomes "=", so the panel reads "A + B = price" instead of leaving an
						// empty third slot.
						if (item_count == 2)
						{
							fl_comboFor.setVisibility(View.GONE);
							plus3.setVisibility(View.GONE);
							TextView product3 = (TextView) mymain.findViewById(R.id.product3);
							product3.setText(price);
							product3.setTextColor(Color.parseColor("#00FF00"));
							TextView plus2 = (TextView) mymain.findViewById(R.id.plus2);
							plus2.setText("=");
						}
				        Animation a = AnimationUtils.loadAnimation(mymain, R.anim.combo_deal);
				        fl_offer_combo_deals.startAnimation(a);
			    	 }
			     }
	          });
		}
	}
	
	/**
	 * One-shot task that plays the move_it animation on the nutrition panel when the panel exists.
	 */
	class NutritionTimer extends TimerTask {
		public void run() {
			
			cancel();
			mymain.runOnUiThread(new Runnable() {
			     public void run() {
			    	 FrameLayout fl_nutritional_facts = (FrameLayout)  mymain.findViewById(R.id.fl_nutritional_facts);
			    	 if (fl_nutritional_facts != null) {			    		 
			    		 Animation a = AnimationUtils.loadAnimation(mymain, R.anim.move_it);
			    		 fl_nutritional_facts.startAnimation(a);
			    	 }
			     }
	          });
		}
	}
	

	
	/**
	 * Raises a frame's alpha by 0.05 per tick until it reaches 1.0, then cancels itself.
	 */
	class FadeTimer extends TimerTask {
		private final int frameKey;
		FadeTimer(int frameKey_) {
			frameKey = frameKey_;
		}
		public void run() {
			
		    	 FrameLayout fl = (FrameLayout)  mymain.findViewById(frameKey);
		    	 // Alpha is read back from the view each tick, so the fade continues from wherever
		    	 // the frame currently is.
		    	 double alpha = fl.getAlpha();
		    	 if (alpha >= 1.0) {
		    		 cancel();
		    	 }
		    	 else {
		    		 // The float steps may land just under 1.0, in which case one extra tick runs
		    		 // before the check stops the fade.
		    		 fl.setAlpha((float) (alpha+0.05));
		    	 }

		}
	}
	
}
