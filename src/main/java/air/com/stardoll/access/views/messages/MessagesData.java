/*
 * Builds server requests for mailbox pages, the recipient list and read, send and delete actions,
 * then turns JSON replies into list items. Each instance describes one request: a constructor
 * picks the type and builds the URL, and the reply comes back through setData, the way the send
 * branch queues new instances on UpdateAsyncTask. List replies go through setList, which merges
 * them into static lists that every instance shares and then runs callbacks on the UI thread.
 * Views read those shared lists through static getters that also register their refresh callback.
 * clear only marks a list so that the next reply for it replaces the contents instead of extending
 * them.
 */
package air.com.stardoll.access.views.messages;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.server.async.UpdateAsyncTask;
import air.com.stardoll.access.views.messages.recipients.Recipients;
import air.com.stardoll.access.views.messages.recipients.RecipientsModel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesData implements IUpdateAsyncTask
{
	public final static int TYPE_INBOX = 0;
	public final static int TYPE_SENT = 1;
	public final static int TYPE_ACTION_READ = 2;
	public final static int TYPE_ACTION_SEND = 3;
	public final static int TYPE_ACTION_DELETE = 4;
	public final static int TYPE_GET_RECIPIENTS = 5;
	
	/**
	 * Callbacks registered by getListInbox and getListSent. Being static, they are called for any
	 * instance's inbox or sent reply, not only for the request that a view started.
	 */
	private static IMessageDataCallback mInboxCallback = null;
	private static IMessageDataCallback mSentCallback = null;
	
	/**
	 * Set by clear and reset in setList after the matching list is emptied, so one clear affects
	 * exactly one later reply of that type.
	 */
	private static boolean mClearInbox = false;
	private static boolean mClearSent = false;
	private boolean mSwitchToView = false;
	
	private int mType = 0;
	private String mUrl = null;
	private Context mContext;
	
	private static ArrayList<IBaseListGridItem> mListItemsInbox;
	private static ArrayList<IBaseListGridItem> mListItemsSent;
	private static ArrayList<IBaseListGridItem> mListRecipients;
	/**
	 * Sender cache keyed by user id that lives across requests. setList stores the first record
	 * seen for a uid and ignores later entries for that uid.
	 */
	private static HashMap<Long, MessageModel.SenderModel> _sendersList;

	private IMessageDataCallback mCallback = null;

	/**
	 * Orders message items by descending id, so newer messages come first. Any pair that is not
	 * two Messages.ListItem compares as equal.
	 */
	private static class ListItemComparator implements Comparator<IBaseListGridItem>
	{
		@Override
		public int compare(IBaseListGridItem lhs, IBaseListGridItem rhs)
		{
			int i = 0;
			if((lhs instanceof Messages.ListItem) && (rhs instanceof Messages.ListItem))
			{
				Messages.ListItem l = (Messages.ListItem)lhs;
				Messages.ListItem r = (Messages.ListItem)rhs;
				if(l.getModel().getId() < r.getModel().getId())
				{
					i = 1;
				}
				else if(l.getModel().getId() > r.getModel().getId())
				{
					i = -1;
				}
			}
			
			return i;
		}
	}
	
	/**
	 * Delete request: mailBox becomes the "fid" parameter next to the message id. Any other type
	 * leaves mType at 0 and the URL null.
	 */
	public MessagesData(int type, int mailBox, long messageId)
	{
		switch(type)
		{
			case TYPE_ACTION_DELETE:
				mType = type;
				mUrl = ServerBase.getURI(mContext, "message.delete", getParams(type, messageId, null, mailBox,0));
				break;
				
			default:
				break;
		}
	}
	public MessagesData(int type, long messageId)
	{
		switch(type)
		{
			case TYPE_ACTION_READ:
				mType = type;
				mUrl = ServerBase.getURI(mContext, "message.read", getParams(type, messageId, null, -1,0));
				break;
				
			default:
				break;
		}
	}
	public MessagesData(int type, long userId, String message)
	{
		switch(type)
		{
			case TYPE_ACTION_SEND:
				mType = type;
				mUrl = ServerBase.getURI(mContext, "message.send", getParams(type, userId, message, -1,0));
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Main constructor for list fetches. The backing static list is created on first use so the
	 * getters and setList have something to fill. Recipients take no parameters and ignore page.
	 */
	public MessagesData(int type, boolean switchToView, int page, IMessageDataCallback callback)
	{
		mCallback = callback;
		mContext = AccessActivity.context();
		mSwitchToView = switchToView;
		
		switch(type)
		{
			case TYPE_INBOX:
				mType = type;
				if(mListItemsInbox == null) mListItemsInbox = new ArrayList<IBaseListGridItem>();
				mUrl = ServerBase.getURI(mContext, "message.get", getParams(type, -1, null,-1,page));
				break;
				
			case TYPE_SENT:
				mType = type;
				if(mListItemsSent == null) mListItemsSent = new ArrayList<IBaseListGridItem>();
				mUrl = ServerBase.getURI(mContext, "message.get", getParams(type, -1, null,-1,page));
				break;
				
			case TYPE_GET_RECIPIENTS:
				mType = type;
				if(mListRecipients == null) mListRecipients = new ArrayList<IBaseListGridItem>();
				mUrl = ServerBase.getURI(mContext, "message.recipients", null);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Fetches the first page, page 0, with no per-request callback.
	 */
	public MessagesData(int type, boolean switchToView)
	{
		this(type, switchToView, 0, null);
	}
	
	@Override
	public String getName()
	{
		return MessagesData.class.getName();
	}
	
	@Override
	public String getUrl()
	{
		return mUrl;
	}

	@Override
	public int view()
	{
		// Action and recipient types fall through to the general messages menu value. Only inbox
		// and sent map to their tabs.
		int view = MenuFragment.MENU_MESSAGES;
		switch(mType)
		{
			case TYPE_INBOX: 
				view = MenuFragment.TAB_MESSAGES_INBOX;
				// Calls Drawer.setNotifications with 4 whenever an inbox request picks its view.
				Drawer.setNotifications(4);
				break;
			case TYPE_SENT: 
				view = MenuFragment.TAB_MESSAGES_SENT;
				break;
			default: break;
		}
		return view;
	}
	
	@Override
	public int type()
	{
		return mType;
	}
	
	@Override
	public boolean switchToView()
	{
		return mSwitchToView;
	}
	
	@Override
	public void switchToView(boolean value)
	{
		mSwitchToView = value;
	}
	
	@Override
	public boolean methodGET()
	{
		return true;
	}
	
	@Override
	public void setData(JSONObject data)
	{
		switch(mType)
		{
			// Read and delete replies are not inspected.
			case TYPE_ACTION_DELETE:
			case TYPE_ACTION_READ:
				break;
			
			case TYPE_INBOX:
			case TYPE_SENT:
			case TYPE_GET_RECIPIENTS:
				setList(data, mType);
				break;
				
			case TYPE_ACTION_SEND:
				try {
					Tr.d(MessagesData.class, "data:", data.toString());
					// Checks the response for an error object before reading its numeric code. A
					// response with neither "error" nor "result", or a malformed one, is also
					// reported as a failure.
					if (data.has("error")) {
						int code = data.getJSONObject("error").getInt("code");
						switch (code) {
						case -91300:
							CustomDialog.alertDialog("Message not sent", "The message is too long.");
							break;
						case -91301:
							CustomDialog.alertDialog("Message not sent", "The recipient is not in the friends list.");
							break;
						case -91302:
							CustomDialog.alertDialog("Message not sent", "The recipient is blocked.");
							break;
						case -91303:
							CustomDialog.alertDialog("Message not sent", "You cannot message celebrity dolls.");
							break;
						case -91304:
							CustomDialog.alertDialog("Message not sent", "Server database error.");
							break;
						default:
							CustomDialog.alertDialog("Message not sent", "Unknown error.");
							break;
						}

					} else {
						// Success is detected by the text "result" appearing anywhere in the
						// serialized reply, not by reading a field.
						if (data.toString().contains("result")) {
							CustomToast.show("Message sent");
							// The sent list is marked to be replaced so that the refetched first
							// page does not pile onto the old pages. Then sent is reloaded in the
							// background while the inbox reload switches the view.
							clear(TYPE_SENT);
							new UpdateAsyncTask().execute(new MessagesData(TYPE_SENT, false));
							new UpdateAsyncTask().execute(new MessagesData(TYPE_INBOX, true));
						} else {
							CustomDialog.alertDialog("Message not sent", "Unknown error.");
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					CustomDialog.alertDialog("Message not sent", "Unknown error.");
				}
				break;
			default:
				break;
		}
	}
	
	private void setList(JSONObject data, int type)
	{
		// Items parsed before a JSONException stay in this list. A reply that fails partway
		// therefore still updates the shared list with what was read, and a null reply applies an
		// empty page.
		ArrayList<IBaseListGridItem> listItems = new ArrayList<IBaseListGridItem>();
		boolean more = false;
		
		if(type == TYPE_ACTION_READ) Drawer.setNotifications(4);

		
		// The label lets the recipient branch leave the message parsing early but still reach the
		// list update and callback code below.
		parse:
		if(data != null)
		{				
		try {
			
			if (type == TYPE_GET_RECIPIENTS) {
				JSONArray recipientsArray = data.getJSONArray("result");
				
				if (recipientsArray != null) {
					for(int j = 0; j < recipientsArray.length() ; j++) {
						JSONObject innerElem = recipientsArray.getJSONObject(j);
						if(innerElem != null)
						{
							long id = innerElem.getLong("id");
							String name = innerElem.getString("n");
							long avatarId = 0;
							
							// "aid" is optional, and a missing avatar id stays 0.
							try { avatarId = innerElem.getLong("aid"); } catch (JSONException e){}
							
							
							listItems.add(	new Recipients.ListItem(								
									new RecipientsModel(		
									id,
									name,
									avatarId)));
						}
						
					}
				}
				break parse;
			}
			
			JSONObject result = data.getJSONObject("result");

			if(_sendersList == null) _sendersList = new HashMap<Long, MessageModel.SenderModel>();
			
			// Senders are read before messages so that each message can look up its sender by uid
			// in the cache.
			JSONArray listSenders = result.getJSONArray("u");
			if(listSenders != null)
			{
				for(int j = 0; j < listSenders.length() ; j++)
				{
					JSONObject innerElem = listSenders.getJSONObject(j);
					if(innerElem != null)
					{
						long uid = innerElem.getLong("uid");
						if(_sendersList.get(uid) == null)
						{
							String username = innerElem.getString("n");
							long avatarId = innerElem.getLong("a");
							int paymentLevel = 0;
							try {
								// "pl" is optional and defaults to 0. The other sender fields are
								// required, and a missing one ends parsing at the outer catch.
								paymentLevel = innerElem.getInt("pl");
							} catch (JSONException e) {}							
							_sendersList.put(uid, new MessageModel.SenderModel(uid, username, avatarId, paymentLevel));
						}
					}					
				}
			}

			JSONArray listMessages = result.getJSONArray("m");
			if(listMessages != null)
			{
				for(int j = 0; j < listMessages.length() ; j++)
				{
					JSONObject innerElem = listMessages.getJSONObject(j);
					if(innerElem != null)
					{
						long id = innerElem.getLong("i");
						String message = innerElem.getString("m");
						String date = innerElem.getString("d");
						
						long uid = innerElem.getLong("uid");
						
						boolean unread = false;
						try {
							// A missing "u" flag means read.
							unread = innerElem.getBoolean("u");
						} catch (JSONException e) {}
						
						MessageModel.SenderModel senderModel = _sendersList.get(uid);

						MessageModel model = new MessageModel(	
							id, 
							message,
							date,
							uid,
							unread,
							senderModel == null ? new MessageModel.SenderModel() : senderModel);
										
						listItems.add(	new Messages.ListItem(model));
					}
					
				}
			}
			try {
				// "np" is optional. When it is missing, more stays false and callers see no
				// further pages.
				more = result.getBoolean("np");
			} catch (JSONException e) {}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		}
			
		if(type == TYPE_INBOX)
		{
			if(mClearInbox)
			{
				mListItemsInbox.clear();
				mClearInbox = false;
			}
			// Inbox pages are merged without duplicates and re-sorted. Sent pages below are
			// appended in reply order with no duplicate check.
			addUnique(listItems, mListItemsInbox);
			// Inbox and sent replies can notify twice: first the view's registered callback, then
			// this request's own callback at the end.
			executeCallback(mInboxCallback, more);
		}
		else if(type == TYPE_SENT)
		{
			if(mClearSent)
			{
				mListItemsSent.clear();
				mClearSent = false;
			}
			mListItemsSent.addAll(listItems);
			executeCallback(mSentCallback, more);
		}
		else if (type == TYPE_GET_RECIPIENTS) {
			// Recipients are always replaced whole, never paged or merged.
			mListRecipients.clear();
			mListRecipients.addAll(listItems);
		}
		executeCallback(mCallback, more);
	}
	
	/**
	 * Collects the keys already in to, adds only incoming message items whose key is new, then
	 * sorts all of to by descending id. Incoming items with keys b and c against existing keys a
	 * and b add only c. Ids 7, 9, 8 then end as 9, 8, 7. Items that are not Messages.ListItem in
	 * from are dropped.
	 */
	private static void addUnique(ArrayList<IBaseListGridItem> from, ArrayList<IBaseListGridItem> to)
	{
		HashSet<String> existing = new HashSet<String>();
		for(IBaseListGridItem item : to)
	    {
	        if(item instanceof Messages.ListItem)
	        {
	        	Messages.ListItem li = (Messages.ListItem)item;
	        	existing.add(li.getModel().getKey());
	        }
	    }
		
	    for(IBaseListGridItem item : from)
	    {
	        if(item instanceof Messages.ListItem)
	        {
	        	Messages.ListItem li = (Messages.ListItem)item;
	        	if(!existing.contains(li.getModel().getKey()))
	        	{
	        		to.add(item);
	        	}
	        }
	    }
	    Collections.sort(to, new ListItemComparator());
	}
	
	/**
	 * Only inbox and sent can be marked. Other types are ignored.
	 */
	public static void clear(int type)
	{
		switch(type)
		{
			case TYPE_INBOX:
				mClearInbox = true;
				break;
			case TYPE_SENT:
				mClearSent = true;
				break;
		}
	}
	
	/**
	 * cb.execute runs later on the UI thread, so by then the shared list already holds the merged
	 * page. A null callback is skipped.
	 */
	private void executeCallback(final IMessageDataCallback cb, final boolean more)
	{
		if(cb != null)
		{
			AccessActivity.activity().runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					cb.execute(more);
				}
				
			});
		}
	}
	
	/**
	 * Read sends {"id"}, send sends {"uid","m"}, delete sends {"fid": mailBox, "id"}. Every other
	 * type sends {"fid": type, "p": page}, so the inbox asks for folder 0 and sent for folder 1.
	 * Returns null if building the object fails.
	 */
	private static JSONObject getParams(int type, long messageOrUserId, String message, int mailBox, int page)
	{
		JSONObject params = null;

		try
		{
			params = new JSONObject();
			if(type == TYPE_ACTION_READ)
				params.put("id", messageOrUserId);
			else if(type == TYPE_ACTION_SEND)
			{
				params.put("uid", messageOrUserId);
				params.put("m", message);
			}
			else if(type == TYPE_ACTION_DELETE) {
				params.put("fid", mailBox);
				params.put("id", messageOrUserId);
			}
			else
			{
				params.put("fid", type);
				params.put("p", page);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		return params;
	}

	/**
	 * Registers the inbox callback and returns the shared list. The list is null until an inbox
	 * request has been constructed.
	 */
	public static ArrayList<IBaseListGridItem> getListInbox(IMessageDataCallback cb)
	{
		mInboxCallback = cb;
		return mListItemsInbox;
	}
	

	public static ArrayList<IBaseListGridItem> getListSent(IMessageDataCallback cb)
	{
		mSentCallback = cb;
		return mListItemsSent;
	}
	
	public static ArrayList<IBaseListGridItem> getListRecipients() {
		return mListRecipients;
	}
	
	/**
	 * Counts the unread items in the inbox list, giving 0 if it was never created. Each element is
	 * cast to Messages.ListItem, which matches the items addUnique keeps.
	 */
	public static int notification() {
		int unreadMessages = 0;
		if(mListItemsInbox != null)
		{
			Iterator<IBaseListGridItem> iter = mListItemsInbox.iterator();
			while(iter.hasNext())
			{
				Messages.ListItem baseItem = (Messages.ListItem)iter.next();
				MessageModel model = baseItem.getModel();
				if (model.getUnread()) {
					unreadMessages++;
				}
			}

		}
		return unreadMessages;
	}
}
