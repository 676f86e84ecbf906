/*
 * Holds one shop item's id, name, price, currency and payment level, with no setters. NewsData
 * builds these models, and they pass through bundles to the detail screen and into purchases.
 */
package air.com.stardoll.access.views.news;

import air.com.stardoll.access.components.ModelExtention;

public class ShopModel extends ModelExtention {
	/**
	 * Display code only compares against STARDOLLAR, so any other currency code is shown as
	 * starcoins.
	 */
	public static final int STARDOLLAR = 0;
	public static final int STARCOIN = 2;
	
	private long mId;
	private String mName;
	private int mPrice;
	private int mPaymentLevel;
	private int mCurrency;

	public ShopModel(long id, String name, int price, int currency, int paymentLevel){
		mId = id;
		mName = name;
		mPrice = price;
		mCurrency = currency;
		mPaymentLevel = paymentLevel;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getPrice() {
		return mPrice;
	}

	public int getPaymentLevel() {
		return mPaymentLevel;
	}

	public int getCurrency() {
		return mCurrency;
	}
}
