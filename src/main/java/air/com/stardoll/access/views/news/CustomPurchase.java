package air.com.stardoll.access.views.news;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.UserDataItem;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.async.UpdateAsyncTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Filters a purchase list against the user's level and funds. When some items cannot be bought it
 * asks the user first, then hands a list to doPurchase.
 */
public class CustomPurchase
{
	//
	// Interfaces
	//
	
	interface OnFilterListener
	{
		void OnFiltered(ArrayList<ShopModel> items);
	}
	
	//
	// Public static variables
	//
	
	public static double SD_TO_SC_EXCHANGE_RATE = 10;
	
	//
	// Public static methods
	//
	
	public static void purchase(final ArrayList<ShopModel> items)
	{
		// check items
		checkItems(items, new OnFilterListener()
						  {
								@Override
								public void OnFiltered(ArrayList<ShopModel> list)
								{
									// purchase list
									doPurchase(list);
								}
						  });
	}
	
	//
	// Private methods
	//
	
	private static void enoughStardollars()
	{
	}
	
	/**
	 * Items above the user's payment level are dropped. The rest are checked in list order, and
	 * each is kept only if it still fits after the items already kept, so a later cheaper item can
	 * be kept after an earlier one was skipped.
	 */
	private static void checkItems(ArrayList<ShopModel> items, CustomPurchase.OnFilterListener listener)
	{
		// setup
		Database r_database = Database.getInstance();
		
		// get user data
		UserDataItem r_user = (UserDataItem) r_database.getItem(1, "user_data");
		
		// get values
		int userStarcoins = r_user.getStarcoins();
		int userStardollars = r_user.getStardollars();
		
		//
		// process each shop item to determine true user funds
		//
		
		// helper vars
		int virtualStarcoins = 0;
		int virtualStardollars = 0;
		// These sum the prices of every item the user's level allows, whether or not it fits the
		// budget, to test whether the whole allowed set could be bought.
		int dumpStarcoins = 0;
		int dumpStardollars = 0;

		// affordable & user level lists
		ArrayList<ShopModel> listFiltered = new ArrayList<ShopModel>();
		ArrayList<ShopModel> listFilteredUserLevel = new ArrayList<ShopModel>();
		
		// flags
		boolean hasEnoughStarcoins;
		boolean hasEnoughStardollars;
		int totalStardollarsNeeded;
		
		for (ShopModel item : items)
		{
			// check payment level
			if (item.getPaymentLevel() > r_user.getPaymentLevel()) continue;
			
			// add to user level list
			listFilteredUserLevel.add(item);
			
			// prices including this item
			int checkStarcoins = virtualStarcoins;
			int checkStardollars = virtualStardollars;
			
			// add price to the matching currency (2 = starcoins)
			if (item.getCurrency() == ShopModel.STARCOIN)
			{
				checkStarcoins += item.getPrice();
				dumpStarcoins += item.getPrice();
			}
			else
			{
				checkStardollars += item.getPrice();
				dumpStardollars += item.getPrice();
			}
			
			//
			// deduct item price from current user funds and determine if there
			// are enough funds, if not item will be dumped
			//
			
			// determine total stardollars needed
			totalStardollarsNeeded = (int) Math.ceil((checkStarcoins - userStarcoins) / SD_TO_SC_EXCHANGE_RATE);
			
			// no exchange needed when starcoins suffice
			totalStardollarsNeeded = (totalStardollarsNeeded < 0) ? 0 : totalStardollarsNeeded;
			
			// determine if there are enough funds
			hasEnoughStarcoins = userStarcoins - checkStarcoins >= 0;
			// Stardollars must cover the stardollar prices and also the stardollars exchanged for
			// missing starcoins.
			hasEnoughStardollars = userStardollars - checkStardollars - totalStardollarsNeeded >= 0;
			
			// keep item only if funds are sufficient
			if (hasEnoughStarcoins && hasEnoughStardollars)
			{
				// Only an item that fits moves the running totals, so a rejected item does not
				// count against the items after it.
				virtualStarcoins = checkStarcoins;
				virtualStardollars = checkStardollars;
				
				listFiltered.add(item);
			}
		}
		
		// determine total stardollars needed
		totalStardollarsNeeded = (int) Math.ceil((dumpStarcoins - userStarcoins) / SD_TO_SC_EXCHANGE_RATE);
		
		// no exchange needed when starcoins suffice
		totalStardollarsNeeded = (totalStardollarsNeeded < 0) ? 0 : totalStardollarsNeeded;
		
		// determine if there are enough funds
		hasEnoughStarcoins = userStarcoins - dumpStarcoins >= 0;
		hasEnoughStardollars = userStardollars - dumpStardollars - totalStardollarsNeeded >= 0;
		
		//
		// state checks
		//
		
		boolean isItemSingle = items.size() == 1;
		
		// determine if there are restricted items
		boolean hasRestrictedItems = listFiltered.size() != items.size();
		
		//
		// if some items cannot be bought, ask the user before calling back
		//
		
		if (hasRestrictedItems)
		{
			// dialog
			AlertDialog dialog;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(AccessActivity.activity());
			
			// setup flag
			boolean showDialog = true;
			
			// setup dialog params
			alertDialog.setIcon(R.drawable.ic_purchase);
			
			// set buttons
			String title, message;
			
			// Case one: even with exchange, the allowed items exceed the user's stardollars. The
			// user can add funds, buy just the affordable subset, or cancel.
			if (!hasEnoughStardollars)
			{
				// set title
				title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_funds);
				
				// set message
				message = AccessActivity.resources().getString
						  (R.string.dialog_message_insufficient_funds, (!hasEnoughStarcoins && isItemSingle)
								  ? AccessActivity.resources().getString(R.string.user_starcoins_title)
								  : AccessActivity.resources().getString(R.string.user_stardollars_title));
				
				// enable add stardollars button
				alertDialog.setPositiveButton(AccessActivity.resources().getString(R.string.navigation_add_user_stardollars_title), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// add user stardollars
						MenuFragment.switchView(MenuFragment.MENU_ADD_STARDOLLARS);
					}
				});

				// check for atleast 1 item
				if (!isItemSingle && listFiltered.size() > 0)
				{
					// append message
					message += "\r\n\r\n" + AccessActivity.resources().getString
							 (R.string.dialog_message_purchase_some, items.size() - listFiltered.size(), listFiltered.size());
					
					// enable buy some button
					alertDialog.setNeutralButton(AccessActivity.resources().getString(R.string.buy_title), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// track
							AccessActivity.trackEvent("Buy_Items_Event", "Buy_Remaining");
							
							// determine if a valid listener
							if (listener != null) listener.OnFiltered(listFiltered);
						}
					});
				}
				
				// enable cancel button
				alertDialog.setNegativeButton(AccessActivity.resources().getString(R.string.option_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// do nothing
					}
				});
			}
			else if (!hasEnoughStarcoins)
			{
				// set title
				title = AccessActivity.resources().getString(R.string.dialog_title_exchange_funds);
				
				// set message
				message = AccessActivity.resources().getString(R.string.dialog_message_exchange_funds_prompt, totalStardollarsNeeded);
				
				// enable approve
				alertDialog.setPositiveButton(AccessActivity.resources().getString(R.string.option_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AccessActivity.trackEvent("Buy_Items_Event", "Buy_Approve_Exchange");
						
						// determine if a valid listener
						if (listener != null) listener.OnFiltered(listFilteredUserLevel);
					}
				});
				
				// enable approve remaining
				alertDialog.setNeutralButton(AccessActivity.resources().getString(R.string.option_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AccessActivity.trackEvent("Buy_Items_Event", "Buy_Remaining");
						
						// determine if a valid listener
						if (listener != null) listener.OnFiltered(listFiltered);
					}
				});
				
				// check for single item
				if (!isItemSingle)
				{
					// enable cancel button
					alertDialog.setNegativeButton(AccessActivity.resources().getString(R.string.option_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// do nothing
						}
					});
				}
			}
			else
			{
				// set title
				title = AccessActivity.resources().getString(R.string.dialog_title_insufficient_funds);
				
				// set message
				message = AccessActivity.resources().getString(R.string.dialog_message_cannot_purchase);
				
				// check for atleast 1 item
				if (!isItemSingle && listFilteredUserLevel.size() > 0)
				{
					// set message
					message = AccessActivity.resources().getString
							  (R.string.dialog_message_purchase_some, items.size() - listFiltered.size(), listFiltered.size());
					
					// enable buy some button
					alertDialog.setPositiveButton(AccessActivity.resources().getString(R.string.buy_title), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// track
							AccessActivity.trackEvent("Buy_Items_Event", "Buy_Remaining");
							
							// determine if a valid listener
							if (listener != null) listener.OnFiltered(listFiltered);
						}
					});
				}
				else
				{
					// set flag
					showDialog = false;
				}
				
				// enable cancel button
				alertDialog.setNegativeButton(AccessActivity.resources().getString(R.string.option_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// do nothing
					}
				});
			}
			
			// determine if the dialog should be shown
			if (showDialog)
			{
				// setup dialog params
				alertDialog.setMessage(message).setTitle(title);
				
				// create dialog
				dialog = alertDialog.create();
				
				// show dialog to user
				dialog.show();
				
				// cancel callback
				return;
			}
		}
		
		// determine if a valid listener
		if (listener != null) listener.OnFiltered(items);
	}
	
	/**
	 * Shows a final confirmation. Only "Buy" starts the server update with the item ids, and an
	 * empty list returns without any dialog.
	 */
	private static void doPurchase(final ArrayList<ShopModel> items)
	{
		// setup
		if (items.size() == 0) return;
		
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		
		for (ShopModel item : items)
		{
			// Ids are narrowed to int for the purchase request.
			itemIds.add((int) item.getId());
		}
		
		boolean isSingle = itemIds.size() == 1;
		
		AlertDialog dialog;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AccessActivity.activity());

		String title, message;
		
		// set properties
		if (isSingle)
		{
			title = AccessActivity.resources().getString(R.string.dialog_title_purchase_prompt);
			message = AccessActivity.resources().getString(R.string.dialog_message_purchase_item);
		}
		else
		{
			title = AccessActivity.resources().getString(R.string.dialog_title_purchase_prompt);
			message = AccessActivity.resources().getString(R.string.dialog_message_purchase_all, items.size());
		}
		
		// setup dialog params
		alertDialog.setIcon(R.drawable.ic_purchase);
		
		alertDialog.setMessage(message).setTitle(title);
		
		// set buttons
		alertDialog.setPositiveButton(AccessActivity.resources().getString(R.string.buy_title), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// handle purchase
				new UpdateAsyncTask().execute(new PurchaseData(itemIds));
			}
		});
		
		alertDialog.setNegativeButton(AccessActivity.resources().getString(R.string.option_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// do nothing
			}
		});
		
		dialog = alertDialog.create();
		
		// show dialog to user
		dialog.show();

		// The system divider and title views exist only after show(). getIdentifier returns 0 when
		// a name is not found, so findViewById then returns null, which the checks below handle.
		int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		
		View titleDivider = dialog.findViewById(titleDividerId);
		
		if (titleDivider != null)
		{
		      titleDivider.setBackgroundColor(AccessActivity.resources().getColor(R.color.stardoll_purple));
		}
		
		int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		
		TextView tv = (TextView) dialog.findViewById(textViewId);
		
		if (tv != null) 
		{
			tv.setTextColor(AccessActivity.resources().getColor(R.color.stardoll_purple));
		}
	}
}
