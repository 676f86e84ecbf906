/*
 * Fetches the purchasable stardollar packages and turns them into list rows. As an
 * IUpdateAsyncTask it gives a GET URL for "iap2.get" with the param tp set to "a". The response
 * goes to setData. It parses result.p into AddStardollarsModel entries wrapped in
 * AddStardollars.ListItem and stores them in the static _listItems that AddStardollars reads. When
 * billing is available, it then sets each model's price from the billing listing details.
 */
package air.com.stardoll.access.views.addstardollars;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;

import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddStardollarsData implements IUpdateAsyncTask
{
	//============ Variables ===============

	private static ArrayList<IBaseListGridItem> _listItems;

	//============ Overidden methods & event handlers ============

	@Override
	public int type()
	{
		return 0;
	}

	@Override
	public int view()
	{
		return -1;
	}

	@Override
	public boolean switchToView()
	{
		return false;
	}

	@Override
	public void switchToView(boolean value)
	{
	}

	@Override
	public String getName()
	{
		return AddStardollarsData.class.getName();
	}

	@Override
	public String getUrl()
	{
		return ServerBase.getURI(AccessActivity.context(), "iap2.get", getParams());
	}

	@Override
	public boolean methodGET()
	{
		return true;
	}

	@Override
	public void setData(JSONObject data)
	{
		setInfo(data);
	}

	//============ Methods ============

	private static void setInfo(JSONObject data)
	{
		ArrayList<String> skuList = new ArrayList<>();
		HashMap<String, AddStardollarsModel> skuMap = new HashMap<>();
		// The list is replaced before parsing, so null data or a parse error leaves an empty or
		// partly filled list instead of the previous one.
		_listItems = new ArrayList<>();
		if (data != null)
		{
			try
			{
				// getJSONObject and getJSONArray throw when a key is missing; the outer catch then
				// ends parsing with the rows added so far.
				JSONObject result = data.getJSONObject("result");
				JSONArray list = result.getJSONArray("p");
				if (list != null)
				{
					for (int j = 0; j < list.length(); j++)
					{
						JSONObject innerElem = list.getJSONObject(j);
						if (innerElem != null)
						{
							int amount = innerElem.getInt("a");
							String sku = innerElem.getString("p");
							ArrayList<GiftsModel> gifts = new ArrayList<>();
							// -1 marks a field the entry lacked. A missing key stops the inner
							// try, so fields read earlier keep their values and gifts stays empty.
							int valueI = -1;
							int receipt = -1;
							int valueC = -1;
							try
							{
								valueI = innerElem.getInt("i");
								receipt = innerElem.getInt("r");
								valueC = innerElem.getInt("c");
								// Splitting on brackets, quotes and commas turns ["Hat","Bag"]
								// into pieces with empty strings between them; the loops below
								// keep only Hat and Bag.
								String[] names = innerElem.getString("n").split("\\[|\\]|\"|,");
								String[] ids = innerElem.getString("ids").split("\\[|\\]|\"|,");
								ArrayList<String> nameList = new ArrayList<>();
								ArrayList<Integer> idsList = new ArrayList<>();
								for (String name : names)
								{
									if (!name.equalsIgnoreCase(""))
									{
										nameList.add(name);
									}
								}
								for (String id : ids)
								{
									if (!id.equalsIgnoreCase(""))
									{
										idsList.add(Integer.valueOf(id));
									}
								}
								// Names and ids are paired by position, and the loop runs over
								// names, so ids must hold at least as many entries as names.
								for (int i = 0; i < nameList.size(); i++)
								{
									gifts.add(new GiftsModel(idsList.get(i), nameList.get(i)));
								}
							} catch (JSONException e)
							{
								// No extra cases (I, R, C or gifts)
							}

							// This one sku is left out of both the rows and the billing lookup.
							if (!"sdaccess_sd_20".equals(sku))
							{
								AddStardollarsModel model = new AddStardollarsModel(amount, sku, valueI, receipt, valueC, gifts);
								skuList.add(sku);
								skuMap.put(sku, model);
								_listItems.add(new AddStardollars.ListItem(model));
							}
						}
					}
					AccessActivity aa = (AccessActivity)AccessActivity.activity();
					// Without billing every model keeps the price "N/A".
					if (aa.isBillingAvailable())
					{
						List<SkuDetails> skuDetails = aa.bp.getPurchaseListingDetails(skuList);
						if (skuDetails != null)
						{
							for (SkuDetails sd : skuDetails)
							{
								// skuMap maps each productId returned by billing back to the model
								// built for that sku.
								AddStardollarsModel model = skuMap.get(sd.productId);
								model.setPrice(sd.priceText);
							}
						}
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				Tr.e(AddStardollarsData.class, e.toString());
			}
		}
	}

	/**
	 * Builds {"tp":"a"}; if put fails, getURI receives null params.
	 */
	private static JSONObject getParams()
	{
		JSONObject params = null;
		try
		{
			params = new JSONObject();
			params.put("tp", "a");
		} catch (JSONException e)
		{
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	//============ Getters and setters ============

	public static ArrayList<IBaseListGridItem> getList()
	{
		return _listItems;
	}

	public static void setList(ArrayList<IBaseListGridItem> value)
	{
		_listItems = value;
	}
}
