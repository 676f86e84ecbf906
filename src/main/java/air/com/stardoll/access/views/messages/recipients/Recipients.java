/*
 * Shows the recipients from MessagesData in the list and draws each row from a RecipientsModel.
 * The row's frame and status icon come from the matching entry in the database's "friends" table.
 * A click listener is attached only when a bundle is passed in. A tapped row's model is then
 * stored under "modelRecipient" in that same bundle, and control moves to the write-message view.
 */
package air.com.stardoll.access.views.messages.recipients;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.database.IDatabase;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.views.messages.MessagesData;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Recipients
{
	//
	// Constructor
	//

	public Recipients(View view, final Bundle bundle)
	{
		// get variables
		final ListView listView = (ListView) view.findViewById(R.id.list);
		// A null list leaves the ListView without an adapter, but the click listener below is
		// still attached whenever a bundle is given.
		final ArrayList<IBaseListGridItem> listRecipients = MessagesData.getListRecipients();

		// setup list
		if (listRecipients != null)
		{
			ListGridAdapter listAdapter = new ListGridAdapter(AccessActivity.context(), listRecipients);
			listView.setAdapter(listAdapter);
		}

		// check
		if (bundle != null)
		{
			// The bundle is final because the click listener later writes into this same instance
			// rather than a copy.
			Tr.d(Recipients.class, "message: " + bundle.get("message"));

			// handle event
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				// Assumes every entry in the recipient list is a Recipients.ListItem; any other
				// item type makes the cast throw ClassCastException.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// get item clicked
					ListItem item = (ListItem) parent.getItemAtPosition(position);

					// add data
					bundle.putParcelable("modelRecipient", item.getModel());

					// switch view
					MenuFragment.switchView(MenuFragment.SUB_MESSAGES_WRITE, bundle);
				}
			});
		}
	}

	//
	// List item
	//

	public static class ListItem implements IBaseListGridItem
	{
		//
		// Constructor
		//

		public ListItem(RecipientsModel mdl)
		{
			mModel = mdl;
		}

		//
		// Setup
		//

		@Override
		public View ownSetup(View rowView, IBaseListGridItem item, Context context, int state)
		{
			// setup
			RecipientsModel mdl = ((Recipients.ListItem) item).getModel();
			ViewHolder viewHolder;

			// Recycling: a new row is inflated and gets a ViewHolder in its tag, while a reused
			// row must already carry that tag for the cast below to work.
			if (rowView == null)
			{
				rowView = LayoutInflater.from(context).inflate(R.layout.list_item_user_list, null);

				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// hide notification
			viewHolder.getTvNotification().setVisibility(View.INVISIBLE);

			// setup friends list
			ArrayList<IDatabase> friendsList = Database.getInstance().getAllItems("friends");
			
			// Scans every friend row on each bind until the first one whose user id equals the
			// model id. If none matches, the frame and status views are not changed here.
			for (IDatabase row : friendsList)
			{
				// Assumes each row of the "friends" table is a FriendsItem.
				FriendsItem item_friends = (FriendsItem) row;
				
				// get correct friend
				if (Long.valueOf(item_friends.getUserId()) != mdl.getId()) continue;
				
				// Level 0 hides the status icon. Any other level shows
				// PaymentLevel.getIcon(level); for example, level 2 shows getIcon(2), and
				// getFrame(2) sets the frame.
				int level = Integer.valueOf(item_friends.getPaymentLevel());
				
				// set frame
				viewHolder.getIvFrame().setImageResource(PaymentLevel.getFrame(level));
				
				// set status
				
				if (level == 0)
				{
					viewHolder.getIvStatus().setVisibility(View.INVISIBLE);
				}
				else
				{
					viewHolder.getIvStatus().setImageResource(PaymentLevel.getIcon(level));
					viewHolder.getIvStatus().setVisibility(View.VISIBLE);
				}
				
				// Stops at the first match, so a duplicate user id never overrides the first row
				// found.
				break;
			}
			
			// load avatar
			AvatarImage.setOtherAvatar(mdl.getAvatarId(), viewHolder.getIvAvatar(), viewHolder.getIvFrame(), viewHolder.getIvStatus());
			
			// set model properties to be used by view
			viewHolder.getTvUsername().setText(mdl.getName());

			return rowView;
		}

		//
		// Properties
		//

		public RecipientsModel getModel() { return mModel; }

		//
		// Member variables
		//

		private RecipientsModel mModel;

		//
		// View holder
		//

		private class ViewHolder
		{
			//
			// Constructor
			//

			public ViewHolder(View v)
			{
				// Each child view is looked up once per inflated row, so later binds of a recycled
				// row skip findViewById.
				mIvAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
				mIvFrame = (ImageView) v.findViewById(R.id.ivFrame);
				mIvStatus = (ImageView) v.findViewById(R.id.ivStatus);
				mTvUsername = (TextView) v.findViewById(R.id.tvUsername);
				mTvMessage = (TextView) v.findViewById(R.id.tvMessage);
				mTvNotification = (TextView) v.findViewById(R.id.tvNotification);
			}

			//
			// Properties
			//

			public ImageView getIvAvatar() { return mIvAvatar; }
			public ImageView getIvFrame() { return mIvFrame; }
			public ImageView getIvStatus() { return mIvStatus; }
			public TextView getTvUsername() { return mTvUsername; }
			public TextView getTvMessage() { return mTvMessage; }
			public TextView getTvNotification() { return mTvNotification; }

			//
			// Member variables
			//

			private ImageView mIvAvatar;
			private ImageView mIvFrame;
			private ImageView mIvStatus;
			private TextView mTvUsername;
			private TextView mTvMessage;
			private TextView mTvNotification;
		}
	}

	//
	// List grid adapter
	//

	private static class ListGridAdapter extends BaseListGridAdapter
	{
		/**
		 * Adds nothing to BaseListGridAdapter; it only supplies the context and the item list.
		 */
		public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> listItems)
		{
			super(context, listItems);
		}
	}
}
