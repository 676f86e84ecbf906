package air.com.stardoll.access.components.graphical.imagecache.imageutils;

import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.views.news.News;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into image views: downloads on a small thread pool, decodes scaled down
 * to the required size, keeps the bitmaps in a MemoryCache and sets them on the UI thread.
 */
public class ImageLoaderCache {

	// The large item images are 300 pixels wide (see News._baseUrlDetailImageLarge).
	private static final int SIZE_LARGE = 300;

	/**
	 * Created on first use. getInstance is synchronized, so there is only one.
	 */
	private static ImageLoaderCache _instance;

	private MemoryCache mMemoryCache = new MemoryCache();
	// The URL each view was last asked to show; a finished download only applies if it still matches.
	private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most four downloads run at once; further requests wait in the queue.
	 */
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(4);
	/**
	 * Bitmaps are set on views only from the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoaderCache getInstance() {
		if (_instance == null)
			_instance = new ImageLoaderCache();

		return _instance;
	}

	public void displayImage(String url, ImageView imageView, int requiredSize) {
		// Recorded before the cache is checked, so a download still running for the view's
		// previous URL no longer applies.
		mImageViews.put(imageView, url);

		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// Clear what a recycled view showed until the new image arrives.
			imageView.setImageDrawable(null);
			mExecutorService.submit(new ImageLoader(url, imageView, requiredSize));
		}
	}

	public void displayImageLarge(long itemId, ImageView imageView) {
		displayImage(News._baseUrlDetailImageLarge + itemId + News._baseUrlDetailImageFinish, imageView, SIZE_LARGE);
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String current = mImageViews.get(imageView);
		// Also true when no URL is recorded for the view.
		return current == null || !current.equals(url);
	}

	private Bitmap getBitmap(String url, int requiredSize) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each of connect and read may take up to 30 s before the download fails.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				// Closed and disconnected even when reading fails.
				in.close();
				connection.disconnect();
			}
			byte[] data = out.toByteArray();

			// Read the image size only.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// Undecodable data leaves outWidth and outHeight at -1. The loop below then ends at
			// once and the final decode returns null.
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

			// Halve while both sides stay at or above the required size.
			int width = bounds.outWidth;
			int height = bounds.outHeight;
			int scale = 1;
			// A 1200 × 900 image with required size 300 stops at 600 × 450 with scale 2, since 450
			// / 2 is under 300. The scale is always a power of two, as inSampleSize expects.
			while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);

		} catch (Exception e) {
			Tr.e(ImageLoaderCache.class, e, "getBitmap", url);
			return null;
		}
	}

	/**
	 * Downloads one image on the pool and hands it to the UI thread.
	 */
	private class ImageLoader implements Runnable {

		private final String mUrl;
		private final ImageView mImageView;
		private final int mRequiredSize;

		public ImageLoader(String url, ImageView imageView, int requiredSize) {
			mUrl = url;
			mImageView = imageView;
			mRequiredSize = requiredSize;
		}

		@Override
		public void run() {
			// Skips the download when the view has been given another URL while this task waited
			// in the queue.
			if (imageViewReused(mUrl, mImageView))
				return;

			final Bitmap bitmap = getBitmap(mUrl, mRequiredSize);
			if (bitmap == null)
				return;

			// Cached even if the view has moved on, so the next request for this URL is a hit.
			mMemoryCache.put(mUrl, bitmap);

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Checked again on the UI thread, since the view may have been given another
					// URL during the download.
					if (!imageViewReused(mUrl, mImageView))
						mImageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
