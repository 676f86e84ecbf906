package air.com.stardoll.access.components.graphical;

import air.com.stardoll.access.AccessActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap scaling.
 */
public class Scaling {

	// Fit inside width x height keeping the aspect ratio.
	public static final int TYPE_FIT = 0;

	/**
	 * Scales bitmap, or the drawable resourceId when it is not -1, to width x height by type.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int resourceId, int width, int height, int type) {
		// With -1 the bitmap argument is used; otherwise the decoded resource replaces it.
		if (resourceId != -1)
			bitmap = BitmapFactory.decodeResource(AccessActivity.resources(), resourceId);

		if (type == TYPE_FIT) {
			// The smaller ratio wins: 200 × 100 into 88 × 88 gives a ratio of 0.44 and so 88 × 44.
			float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			// Never below 1 pixel, which createScaledBitmap needs.
			int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
			int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));

			return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		}

		// Other types return the bitmap unscaled.
		return bitmap;
	}
}
