package air.com.stardoll.access.components.graphical;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Blurs the image an image view shows: a box blur, three times over, on a copy scaled down to a
 * quarter, which the view then scales up again.
 */
public class BlurEffect {

	/**
	 * The radius applies to the reduced copy, so it spans about RADIUS × SCALE = 16 pixels of the
	 * source.
	 */
	private static final int SCALE = 4;
	private static final int RADIUS = 4;
	private static final int PASSES = 3;

	// While the view has no bitmap yet (the image is still loading) it is checked again every
	// interval, up to one minute.
	private static final int CHECK_INTERVAL = 100;
	/**
	 * 600 checks × 100 ms = 60 s, after which the view is left unblurred.
	 */
	private static final int CHECK_MAX = 600;

	/**
	 * Main looper, so the checks run on the UI thread where the view may be touched.
	 */
	private static Handler _handler = new Handler(Looper.getMainLooper());

	public static void blurImageView(final ImageView imageView) {
		// An image that is already shown is blurred at once. Otherwise the view is polled until a
		// bitmap appears.
		if (blurShown(imageView))
			return;

		_handler.postDelayed(new Runnable() {

			// Each call has its own count of checks.
			private int _checks = 0;

			@Override
			public void run() {
				// A check either blurs and stops or posts itself again, until CHECK_MAX checks
				// have run.
				if (!blurShown(imageView) && ++_checks < CHECK_MAX)
					_handler.postDelayed(this, CHECK_INTERVAL);
			}
		}, CHECK_INTERVAL);
	}

	/**
	 * Replaces the view's bitmap with a blurred copy; false when the view shows no bitmap.
	 */
	private static boolean blurShown(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null)
			return false;

		// The result is a BitmapDrawable too, so a further call on the same view blurs it once
		// more.
		imageView.setImageBitmap(blur(((BitmapDrawable) drawable).getBitmap()));
		return true;
	}

	private static Bitmap blur(Bitmap source) {
		// A 640 × 480 image is blurred at 160 × 120. The floor of 1 keeps images smaller than
		// SCALE from becoming 0 pixels wide.
		int width = Math.max(1, source.getWidth() / SCALE);
		int height = Math.max(1, source.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

		int[] pixels = new int[width * height];
		int[] transposed = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);

		// Each call blurs along the rows and writes the result transposed, so two calls blur both
		// directions and restore the layout.
		for (int pass = 0; pass < PASSES; pass++) {
			boxBlur(pixels, transposed, width, height);
			boxBlur(transposed, pixels, height, width);
		}

		// ARGB_8888 matches the packed alpha, red, green and blue ints in pixels.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static void boxBlur(int[] in, int[] out, int width, int height) {
		// The window holds 9 pixels. Each channel sum is at most 9 × 255, so it fits in an int,
		// and sum / 9 is back in 0 to 255.
		int div = RADIUS * 2 + 1;

		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;

			// Edge pixels repeat beyond the borders.
			for (int i = -RADIUS; i <= RADIUS; i++) {
				// Positions left of 0 read pixel 0 and positions past the end read the last pixel.
				int color = in[row + Math.min(Math.max(i, 0), width - 1)];
				// The unsigned shift keeps the alpha in 0 to 255 instead of spreading the sign
				// bit.
				a += color >>> 24;
				r += (color >> 16) & 0xff;
				g += (color >> 8) & 0xff;
				b += color & 0xff;
			}

			for (int x = 0; x < width; x++) {
				// Written at column y of row x, so the output is height wide and width tall.
				out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);

				// Slides the window one step: the pixel at x - RADIUS leaves and the one at x +
				// RADIUS + 1 enters, both clamped to the row.
				int colorOut = in[row + Math.max(x - RADIUS, 0)];
				int colorIn = in[row + Math.min(x + RADIUS + 1, width - 1)];
				a += (colorIn >>> 24) - (colorOut >>> 24);
				r += ((colorIn >> 16) & 0xff) - ((colorOut >> 16) & 0xff);
				g += ((colorIn >> 8) & 0xff) - ((colorOut >> 8) & 0xff);
				b += (colorIn & 0xff) - (colorOut & 0xff);
			}
		}
	}
}
