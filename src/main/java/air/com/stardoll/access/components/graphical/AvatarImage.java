/*
 * Builds avatar and background URLs from ids and loads them into image views. Avatars go through
 * Universal Image Loader, which caches in memory and on disk and shows default_88 when loading
 * fails. When a bitmap arrives, the listener swaps it for a circular copy sized from the frame
 * view's drawable. The background goes through ImageLoaderCache instead, which decodes it scaled
 * down toward BACKGROUND_SIZE.
 */
package air.com.stardoll.access.components.graphical;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.imagecache.imageutils.ImageLoaderCache;
import air.com.stardoll.access.server.ServerURL;
import air.com.stardoll.access.views.others.UserData;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Avatar and background images of users, from the image host. Avatars are drawn round and sized
 * to fit inside their frame.
 */
public class AvatarImage {

	private static final String BASE_URL = ServerURL.host("http://www.media-cdn.example/");
	private static final String AVATAR_URL = BASE_URL + "avatar/";
	private static final String AVATAR_USER_URL = BASE_URL + "avatar/user/";
	private static final String BACKGROUND_URL = BASE_URL + "background/";
	private static final String URL_FINISH = ".png";

	// Width of the background image.
	private static final int BACKGROUND_SIZE = 640;

	/**
	 * For example, avatarId 42 gives AVATAR_URL followed by "42.png".
	 */
	public static String getURL(long avatarId) {
		return AVATAR_URL + avatarId + URL_FINISH;
	}

	public static void setOtherAvatar(long avatarId, ImageView avatar, ImageView frame, ImageView status) {
		displayRounded(getURL(avatarId), avatar, frame);
	}

	/**
	 * Same display path as setOtherAvatar, but the URL is keyed by the user id under the
	 * avatar/user/ path rather than by an avatar id.
	 */
	public static void setOtherAvatarUserId(long userId, ImageView avatar, ImageView frame, ImageView status) {
		displayRounded(AVATAR_USER_URL + userId + URL_FINISH, avatar, frame);
	}

	/**
	 * The logged-in user's avatar.
	 */
	public static void setImageRounded(ImageView avatar, ImageView frame, ImageView status) {
		// The stored avatar value is parsed with Long.valueOf, so a missing or non-numeric value
		// throws NumberFormatException here, before any loading starts.
		setOtherAvatar(Long.valueOf(UserData.getInfo(UserData.AVATAR)), avatar, frame, status);
	}

	/**
	 * The logged-in user's background image.
	 */
	public static void setImageBackground(ImageView background) {
		ImageLoaderCache.getInstance().displayImage(BACKGROUND_URL + UserData.getInfo(UserData.AVATAR) + URL_FINISH, background, BACKGROUND_SIZE);
	}

	private static void displayRounded(String url, final ImageView avatar, final ImageView frame) {
		// resetViewBeforeLoading blanks a recycled view while the new avatar loads. On failure the
		// listener's onLoadingComplete is not called, so default_88 stays unrounded.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.showImageOnFail(R.drawable.default_88)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

		ImageLoader.getInstance().displayImage(url, avatar, options, new SimpleImageLoadingListener() {

			// Replaces the loaded image with one scaled to fit inside the frame and cut to a circle.
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The frame's ring takes the outer 20%; all frames share frame_royalty's size.
				Drawable frameDrawable = frame.getDrawable();
				// If the frame view has no drawable yet, frame_royalty's size stands in, since all
				// frames share it.
				if (frameDrawable == null)
					frameDrawable = AccessActivity.resources().getDrawable(R.drawable.frame_royalty);
				// Example: an intrinsic width of 110 px gives pixels = 88.
				int pixels = (int) (frameDrawable.getIntrinsicWidth() * 0.8f);

				// A resourceId of -1 makes Scaling use loadedImage itself. TYPE_FIT keeps the
				// aspect ratio, so only the longer side reaches pixels.
				Bitmap scaled = Scaling.scaleBitmap(loadedImage, -1, pixels, pixels, Scaling.TYPE_FIT);

				RoundedBitmapDrawable imageRounded = RoundedBitmapDrawableFactory.create(AccessActivity.resources(), scaled);
				imageRounded.setCircular(true);

				// This replaces the square bitmap the loader has already set on the view.
				avatar.setImageDrawable(imageRounded);
			}
		});
	}
}
