/*
 * Holds one stardollar package: amount, sku, price text, gift count and gift list, and three extra
 * ints from the server. The server-data constructor derives the gift count from the list size and
 * starts the price at "N/A". setPrice is the only method here that changes a field after
 * construction.
 */
package air.com.stardoll.access.views.addstardollars;

import air.com.stardoll.access.components.ModelExtention;

import java.util.ArrayList;

public class AddStardollarsModel extends ModelExtention
{
	private int mAmount;
	private String mPrice;
	private int mAmountGifts;
	private String mSku;
	private int mI;
	private int mReceipt;
	private int mC;
	private ArrayList<GiftsModel> mGiftsList;

	public AddStardollarsModel(int amount, String sku, int valueI, int receipt, int valueC, ArrayList<GiftsModel> giftsList)
	{
		mAmount = amount;
		mSku = sku;
		mI = valueI;
		mReceipt = receipt;
		mC = valueC;
		mGiftsList = giftsList;
		// giftsList must be non-null here; an empty list gives a gift count of 0.
		mAmountGifts = mGiftsList.size();
		mPrice = "N/A";
	}

	/**
	 * This constructor leaves mSku, mGiftsList and the other ids unset, so getGiftsList returns null
	 * for such a model.
	 */
	public AddStardollarsModel(int amountStardollars, String price, int amountGifts)
	{
		mAmount = amountStardollars;
		mPrice = price;
		mAmountGifts = amountGifts;
	}

	public int getAmount()
	{
		return mAmount;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public int getAmountGifts()
	{
		return mAmountGifts;
	}

	public ArrayList<GiftsModel> getGiftsList()
	{
		return mGiftsList;
	}

	public void setPrice(String value)
	{
		mPrice = value;
	}
}
