/*
 * Builds the chat friends list from the friends table, putting online friends ahead of offline
 * ones and tagging each with its count of unread private messages. The constructor stores the root
 * view in a static field and builds the list once. Later rebuilds go through updateView, which
 * reuses that stored view, so the most recently constructed Chat decides what is redrawn. setView
 * reads presence and messages from ChatData, wraps each friend in a ChatModel inside a ListItem,
 * and hands the list to the adapter, whose rows are drawn by ListItem.ownSetup. Tapping a row
 * passes that row's model on to the private chat view.
 */
package air.com.stardoll.access.views.chat.onlineofflinelist;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.database.Database;
import air.com.stardoll.access.database.FriendsItem;
import air.com.stardoll.access.database.IDatabase;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.chat.InfoJid;
import air.com.stardoll.access.views.chat.privatechat.PrivateChatModel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat friends list (view 3): the stored friends, online ones first, with their unread
 * message counts. The root view is kept so ChatData can rebuild the list through updateView().
 */
public class Chat
{
    /**
     * Shared by every instance and by updateView. It stays null until a Chat is constructed, which
     * is why updateView checks it.
     */
    private static View _view;

    public Chat(View rootView)
    {
        _view = rootView;
        setView();
    }

    /**
     * Rebuilds the list only while view 3 is shown; ChatData calls it on the UI thread.
     */
    public static void updateView()
    {
        // Both checks are needed: the stored view may belong to a screen that is no longer shown,
        // and before any Chat exists setView would dereference null.
        if (MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT && _view != null)
        {
            setView();
        }
    }

    private static void setView()
    {
        View viewNoNetworkConnection = _view.findViewById(R.id.viewNoNetworkConnection);
        TextView tvNoNetworkConnection = (TextView) _view.findViewById(R.id.tvNoNetworkConnection);

        // While offline, the notice is shown and the method returns before the list or the
        // information text is touched, so they keep what they showed before. Each call made while
        // offline shows the toast again.
        if (!InternetConnectivity.isConnected())
        {
            viewNoNetworkConnection.setVisibility(View.VISIBLE);
            tvNoNetworkConnection.setVisibility(View.VISIBLE);
            CustomToast.show("Please check your Internet connection.");
            return;
        }

        viewNoNetworkConnection.setVisibility(View.INVISIBLE);
        tvNoNetworkConnection.setVisibility(View.INVISIBLE);

        ListView listView = (ListView) _view.findViewById(R.id.list);
        TextView tvInformation = (TextView) _view.findViewById(R.id.tvInformation);

        // Either map may be null; the loop below then treats every friend as having no presence
        // and no messages.
        HashMap<String, HashMap<Integer, String>> jids = ChatData.getJids();
        HashMap<String, ArrayList<PrivateChatModel>> messages = ChatData.getMessages();

        ArrayList<IBaseListGridItem> online = new ArrayList<>();
        ArrayList<IBaseListGridItem> offline = new ArrayList<>();

        // Within each group, friends keep the table's order, because they are only appended to the
        // online or offline list.
        for (IDatabase row : Database.getInstance().getAllItems(Database.TABLE_FRIENDS))
        {
            FriendsItem friend = (FriendsItem) row;
            String jid = InfoJid.getJid(friend);

            // A friend with no presence yet counts as offline.
            boolean isOnline = jids != null && jids.containsKey(jid) && ChatData.getOnline(jid);

            // Only messages flagged unread are counted. A jid with five stored messages, two of
            // them unread, gets 2; a jid with no entry in the map gets 0.
            int unread = 0;
            if (messages != null && messages.get(jid) != null)
            {
                for (PrivateChatModel pcm : messages.get(jid))
                {
                    if (pcm.getUnread())
                        unread++;
                }
            }

            // This same model is what the click handler later puts in the bundle, so it carries
            // the jid and presence along with the display fields.
            ChatModel model = new ChatModel(new ChatModel.ChatUserModel(friend.getName(), Long.valueOf(friend.getAvatarId()), Integer.valueOf(friend.getPaymentLevel()), jid, isOnline, unread));
            (isOnline ? online : offline).add(new ListItem(model));
        }

        // online now holds the whole list. For example, friends A (offline), B (online), C
        // (offline), D (online) end up in the order B, D, A, C.
        online.addAll(offline);

        // The list is only empty when the friends table has no rows, because every friend goes
        // into one of the two lists.
        if (online.isEmpty())
        {
            listView.setVisibility(View.INVISIBLE);
            tvInformation.setVisibility(View.VISIBLE);
            tvInformation.setText(AccessActivity.resources().getString(R.string.chat_no_friends));
            return;
        }

        listView.setVisibility(View.VISIBLE);
        tvInformation.setVisibility(View.INVISIBLE);

        // Each rebuild sets a new adapter and a new listener, replacing the previous snapshot.
        listView.setAdapter(new ListGridAdapter(AccessActivity.context(), online));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The items are the ListItem objects built above, so this cast holds.
                ListItem item = (ListItem) parent.getItemAtPosition(position);

                Bundle bundle = new Bundle();
                // The ChatModel reaches SUB_PRIVATE_CHAT under the key "model".
                bundle.putParcelable("model", item.getModel());

                MenuFragment.switchView(MenuFragment.SUB_PRIVATE_CHAT, bundle);
            }
        });
    }

    public static class ListItem implements IBaseListGridItem
    {
        private ChatModel mModel;

        public ListItem(ChatModel model)
        {
            mModel = model;
        }

        public ChatModel getModel()
        {
            return mModel;
        }

        @Override
        public View ownSetup(View rowView, IBaseListGridItem item, Context context, int state)
        {
            // The row data is read from the item argument rather than from this ListItem.
            ChatModel.ChatUserModel user = ((ListItem) item).getModel().getUserModel();

            // A recycled row is reused and only its contents are reset below; a new row is
            // inflated without a parent.
            if (rowView == null)
            {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_item_user_list, null);
            }

            ImageView ivAvatar = (ImageView) rowView.findViewById(R.id.ivAvatar);
            ImageView ivFrame = (ImageView) rowView.findViewById(R.id.ivFrame);
            ImageView ivStatus = (ImageView) rowView.findViewById(R.id.ivStatus);
            TextView tvUsername = (TextView) rowView.findViewById(R.id.tvUsername);
            TextView tvMessage = (TextView) rowView.findViewById(R.id.tvMessage);
            TextView tvNotification = (TextView) rowView.findViewById(R.id.tvNotification);

            // The frame and the status icon are both chosen by the friend's payment level before
            // the avatar is set.
            ivFrame.setImageResource(PaymentLevel.getFrame(user.getPaymentLevel()));
            ivStatus.setImageResource(PaymentLevel.getIcon(user.getPaymentLevel()));
            AvatarImage.setOtherAvatar(user.getAvatarId(), ivAvatar, ivFrame, ivStatus);

            tvUsername.setText(user.getUsername());

            tvMessage.setText(AccessActivity.resources().getString(user.getOnline() ? R.string.chat_online : R.string.chat_offline));
            tvMessage.setTextColor(AccessActivity.resources().getColor(user.getOnline() ? R.color.online : R.color.offline));

            // The badge is hidden at zero so that a reused row cannot keep another friend's count.
            if (user.getUnread() > 0)
            {
                tvNotification.setText(String.valueOf(user.getUnread()));
                tvNotification.setVisibility(View.VISIBLE);
            }
            else
            {
                tvNotification.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }

    /**
     * Adds nothing to BaseListGridAdapter; each row comes from its item's ownSetup.
     */
    private static class ListGridAdapter extends BaseListGridAdapter
    {
        public ListGridAdapter(Context context, ArrayList<IBaseListGridItem> listItems)
        {
            super(context, listItems);
        }
    }
}
