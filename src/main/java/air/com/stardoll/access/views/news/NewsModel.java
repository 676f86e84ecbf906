/*
 * Holds one shop's image id and name; NewsData builds one per store for the news list, and Shop
 * reads it from its bundle to load the background and compare shop names.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.components.ModelExtention;

public class NewsModel extends ModelExtention {
    private long mImageId;
    private String mShopName;

    public NewsModel(long imageId, String shopName) {
    	mImageId = imageId;
		mShopName = shopName;

	}

	public long getImageId() {
		return mImageId;
	}

	public void setImageId(long id) {
		this.mImageId = id;
	}

	public String getShopName() {
		return mShopName;
	}
}
