// Stand-in for the SmartImageView library (com.loopj.android.image): an ImageView whose
// setImageUrl loads that URL's image off the UI thread and then shows it.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each call downloads the URL anew on its own thread, with no cache, whereas the library's
	 * image loading caches fetched images in memory and on disk.
	 */
	public void setImageUrl(final String url) {
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				if (loaded != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							setImageBitmap(loaded);
						}
					});
				}
			}
		}).start();
	}
}
