/*
 * Shows one private chat conversation. The constructor binds the static fields to the inflated
 * layout and to the partner taken from the bundle's ChatModel. setView then fills a ListView with
 * a date row and the partner's stored messages from ChatData, wires the send button and loads an
 * ad, or shows the no-connection overlay instead. updateView and updateOnline push later changes
 * in, and online status drives both the input box's enabled state and the coloured status bar. All
 * state is static, so every static method works on the view and partner of the last instance built
 * with arguments.
 */
package air.com.stardoll.access.views.chat.privatechat;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.CustomTime;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.graphical.AvatarImage;
import air.com.stardoll.access.components.items.PaymentLevel;
import air.com.stardoll.access.components.list.BaseListGridAdapter;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.InternetConnectivity;
import air.com.stardoll.access.views.chat.ChatData;
import air.com.stardoll.access.views.chat.InfoJid;
import air.com.stardoll.access.views.chat.onlineofflinelist.ChatModel;
import air.com.stardoll.access.views.login.LoginData;
import air.com.stardoll.access.views.others.UserData;
import air.com.stardoll.access.views.report.ReportModel;
import air.com.stardoll.access.views.report.ReportViewModel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class PrivateChat
{
    /**
     * Last status applied by enableInput, as ChatData.TYPE_ONLINE or TYPE_OFFLINE; -1 means none
     * yet, so the next enableInput call always counts as a change and refreshes the list.
     */
    private static int _lastStatusOnline = -1;
    /**
     * Date shown in the header row; being static it survives between chats and is only replaced
     * when CustomTime.getDate() returns a different value.
     */
    private static String _startDate ;
    private static EditText _etInput;
    private static RelativeLayout _statusLayout;
    private static TextView _statusTextView;

    /**
     * Partner of the open conversation; updateOnline, updateStatusBar, report and the incoming
     * rows all read it, so the constructor must have run with non-null args first.
     */
    private static ChatModel.ChatUserModel _model;

    private static View _view;

    /**
     * Set when setView found no connection, so the next updateOnline call rebuilds the view before
     * handling the status.
     */
    private static boolean wasOffline = false;

    //Constructor
    public PrivateChat(View view, Bundle args)
    {
        // With null args nothing is bound, and the static fields keep whatever the previous chat
        // left in them.
        if (args != null)
        {
            _view = view;
            _etInput = (EditText) _view.findViewById(R.id.etInput);
            
            _model = ((ChatModel) args.getParcelable("model")).getUserModel();

            // Reset before enableInput so its first call always takes the update branch; that
            // calls updateView, which runs setView only if the private chat is already the current
            // menu view, and setView then runs again on the next line.
            _lastStatusOnline = -1;
            _statusLayout = (RelativeLayout) _view.findViewById(R.id.layoutChatStatus);
            _statusTextView = (TextView) _view.findViewById(R.id.txtStatus);

            enableInput(_model.getOnline());
            setView();

            // No animation on entry: an online partner hides the status bar at once, an offline
            // one shows it at once.
            updateStatusBar(_model.getOnline(), false);
        }
    }

    //Metodos
    private static void setView()
    {
        View viewNoNetworkConnection = _view.findViewById(R.id.viewNoNetworkConnection);
        TextView tvNoNetworkConnection = (TextView) _view.findViewById(R.id.tvNoNetworkConnection);

        // Without a connection none of the list, adapter or send listener is set up; wasOffline
        // marks the view so updateOnline rebuilds it later.
        if (InternetConnectivity.isConnected())
        {
            viewNoNetworkConnection.setVisibility(View.INVISIBLE);
            tvNoNetworkConnection.setVisibility(View.INVISIBLE);

            //Add Ads
            AdView mAdView = (AdView) _view.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            wasOffline = false;
            Drawer.setNotifications(3);

            if(_startDate == null || !(_startDate.equalsIgnoreCase(CustomTime.getDate())))
            {
                _startDate = CustomTime.getDate();
            }

            final ListView listView = (ListView) _view.findViewById(R.id.list);
            listView.setDivider(null);

            final ArrayList<IBaseListGridItem> items = new ArrayList<>();

            // The date header always sits at index 0, so the list is never empty and the scroll
            // index computed below is at least 0.
            items.add(0,new ListItem(new PrivateChatModel(_startDate)));

            HashMap<String, ArrayList<PrivateChatModel>> messages = ChatData.getMessages();
            if (messages != null && messages.get(_model.getJid()) != null)
            {
                ArrayList<PrivateChatModel> msg = messages.get(_model.getJid());

                // Each stored message is marked read in place, and a copy with unread false and
                // the partner's current online flag is shown; the updated stored list is then
                // handed back to ChatData.
                for (PrivateChatModel pcm : msg)
                {
                    pcm.setUnread(false);
                    items.add(new ListItem(new PrivateChatModel(_model.getOnline(), pcm.getSelf(), pcm.getMsg(), pcm.getTime(), false)));
                }
                
                ChatData.updateUnreadStatus(_model.getJid(), msg);
            }

            final ListGridAdapter adapter = new ListGridAdapter(AccessActivity.context(), items);
            listView.setAdapter(adapter);

            // Select the last row so it will scroll into view...
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Posted so the selection runs after the adapter is attached and the list laid
                    // out; getCount() - 1 is the newest row.
                    listView.setSelection(adapter.getCount() - 1);
                }
            });

            Button btnSend = (Button)_view.findViewById(R.id.btnSend);
            btnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Rejects a null, empty or single-space input before the split check below.
                    if (_etInput.getText() != null && !_etInput.getText().toString().equalsIgnoreCase("") && !_etInput.getText().toString().equalsIgnoreCase(" "))
                    {
                        String message = _etInput.getText().toString();
                        String[] spaceCheck = message.split(" ");
                        int count = 0;

                        for(String space : spaceCheck)
                        {
                            if(space.equalsIgnoreCase(" "))
                            {
                                count++;
                            }
                            else
                            {
                                break;
                            }
                        }

                        // Traced: "hi there".split(" ") gives 2 parts and count stays 0, so it is
                        // sent; "   ".split(" ") gives an empty array, so 0 equals 0 and nothing
                        // is sent.
                        if(spaceCheck.length != count)
                        {
                            // The sent line is appended straight to this adapter as the user's
                            // own, read message; then the input is cleared and the text is passed
                            // to ChatData for delivery.
                            adapter.addItem(new ListItem(new PrivateChatModel(_model.getOnline(), PrivateChatModel.USER_SELF, message, CustomTime.getTime(), false)));
                            _etInput.setText("");

                            ChatData.sendMessage(_model.getJid(), message);
                            AccessActivity.trackEvent("UI_Events", "Send_Chat_Tapped");
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView tv = (TextView) view.findViewById(R.id.tvChatBubble);
                    EditText et = (EditText) view.findViewById(R.id.etInput);

                    // Returning false leaves the long click unconsumed, so the list's normal
                    // handling still runs.
                    return false;
                }
            });
        }
        else
        {
            viewNoNetworkConnection.setVisibility(View.VISIBLE);
            tvNoNetworkConnection.setVisibility(View.VISIBLE);
            CustomToast.show("Please check your Internet connection.");

            wasOffline = true;
        }
    }

    private static class ListGridAdapter extends BaseListGridAdapter
    {
        public ListGridAdapter(Context c, ArrayList<IBaseListGridItem> items)
        {
            super(c, items);
        }
    }

    /**
     * List row wrapping one PrivateChatModel; whether the model has a date alone decides if it
     * renders as a header or a message bubble.
     */
    public static class ListItem implements IBaseListGridItem
    {
        private PrivateChatModel mModel;

        public PrivateChatModel getModel()
        {
            return mModel;
        }

        public ListItem(PrivateChatModel model)
        {
            mModel = model;
        }

        /**
         * A new view is inflated on every call and convertView is not reused; iItem is cast back
         * to ListItem to reach its model.
         */
        @Override
        public View ownSetup(View convertView, IBaseListGridItem iItem, Context c, int index)
        {
            ListItem listItem = (ListItem) iItem;
            PrivateChatModel model = listItem.getModel();

            View view;

            if(model.getDate() != null)
            {
                view = LayoutInflater.from(c).inflate(R.layout.list_item_chat_date, null);

                TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
                tvDate.setText(model.getDate());
            }
            else
            {
                // Own messages use the right-aligned layout with this user's avatar and payment
                // level from UserData; other messages use the left-aligned layout.
                if(model.getSelf())
                {
                    view = LayoutInflater.from(c).inflate(R.layout.list_item_chat_right, null);
                    ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
                    ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
                    ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);

                    // pl picks both the frame and the status icon set below.
                    int pl = Integer.valueOf(UserData.getInfo("pl"));
                    long aid = Long.valueOf(UserData.getInfo("aid"));

                    AvatarImage.setOtherAvatar(aid, ivAvatar, ivFrame, ivStatus);

                    ivFrame.setImageResource(PaymentLevel.getFrame(pl));
                    ivStatus.setImageResource(PaymentLevel.getIcon(pl));
                    // Only own rows force the status icon visible; incoming rows keep the layout's
                    // own setting.
                    ivStatus.setVisibility(View.VISIBLE);
                }
                else
                {
                    view = LayoutInflater.from(c).inflate(R.layout.list_item_chat_left, null);
                    ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
                    ImageView ivFrame = (ImageView) view.findViewById(R.id.ivFrame);
                    ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);

                    // Level and user id come from InfoJid for _model's jid, not from the row, so
                    // every incoming row shows the current partner.
                    int pl = Integer.valueOf(InfoJid.getInfo(_model.getJid(), -1).get(InfoJid.LEVEL));
                    long aid = Integer.valueOf(InfoJid.getInfo(_model.getJid(), -1).get(InfoJid.USER_ID));
                    AvatarImage.setOtherAvatarUserId(aid, ivAvatar, ivFrame, ivStatus);

                    ivFrame.setImageResource(PaymentLevel.getFrame(pl));
                    ivStatus.setImageResource(PaymentLevel.getIcon(pl));
                }

                TextView tvChatBubble = (TextView) view.findViewById(R.id.tvChatBubble);
                TextView tvTime = (TextView) view.findViewById(R.id.tvTime);

                tvChatBubble.setText(model.getMsg());
                tvTime.setText(model.getTime());
            }

            return view;
        }
    }

    /**
     * Rebuilds the whole list from ChatData, but only while the private chat is the current sub
     * view; otherwise the call does nothing.
     */
    public static void updateView()
    {
        if(MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT) {
            setView();
        }
    }

    /**
     * The rebuild after an offline setView runs whatever view is current; the status handling
     * below applies only to the open chat, with the jid compared case-insensitively, and any
     * status other than TYPE_ONLINE disables input and shows the offline bar.
     */
    public static void updateOnline(String _jid, int status)
    {
        if(wasOffline)
        {
            setView();
        }

        if(MenuFragment.getCurrentView() == MenuFragment.SUB_PRIVATE_CHAT && _model.getJid().equalsIgnoreCase(_jid))
        {
            if(status == ChatData.TYPE_ONLINE)
            {
                enableInput(true);
                updateStatusBar(true, true);
            }
            else
            {
                enableInput(false);
                updateStatusBar(false, true);
            }
        }
    }

    /**
     * Animated online: fade in over the default duration, wait 3000 ms, fade out, then GONE.
     * Online without animation: hidden at once. Offline: stays visible with the offline colour and
     * text, faded in from alpha 0 when animated.
     */
    private static void updateStatusBar(boolean online, boolean animate)
    {
        Resources res = _view.getContext().getResources();
        String username = _model.getUsername();

        if(online)
        {
            if(animate)
            {
                // Alpha is zeroed before the bar becomes visible so it does not flash at full
                // opacity before the fade.
                _statusLayout.setAlpha(0f);
                _statusLayout.setVisibility(View.VISIBLE);

                _statusLayout.setBackgroundColor(res.getColor(R.color.online));
                _statusTextView.setText(res.getString(R.string.user_online_message, username));

                _statusLayout.animate().alpha(1f).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        // Chained to the end of the fade-in; this start delay and listener stay on
                        // the view's animator until the offline branch clears them.
                        _statusLayout.animate().alpha(0f).setStartDelay(3000).setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                _statusLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
            else
            {
                _statusLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            if(animate)
            {
                _statusLayout.setAlpha(0f);
                // The animator is shared: drop an online fade-out's delay and its hiding listener.
                _statusLayout.animate().alpha(1f).setStartDelay(0).setListener(null);
            }

            _statusLayout.setVisibility(View.VISIBLE);

            _statusLayout.setBackgroundColor(res.getColor(R.color.offline));
            _statusTextView.setText(res.getString(R.string.user_offline_message, username));
        }
    }

    /**
     * Toggles the input's enabled state and background, then refreshes the list only when the
     * status differs from _lastStatusOnline; does nothing until the constructor has bound
     * _etInput.
     */
    private static void enableInput(boolean isOnline)
    {
        if(_etInput != null)
        {
            _etInput.setEnabled(isOnline);

            Drawable image;

            if(isOnline)
            {
                image = AccessActivity.resources().getDrawable(R.drawable.frame_soft_border);
            }
            else
            {
                image = AccessActivity.resources().getDrawable(R.drawable.frame_soft_transparent_disabled);
            }

            // API 16 and above use setBackground, and older versions fall back to
            // setBackgroundDrawable; both upper branches make the same call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                _etInput.setBackground(image);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                _etInput.setBackground(image);
            }
            else
            {
                _etInput.setBackgroundDrawable(image);
            }

            int status;
            if (isOnline)
            { // 1:Online, 2:Offline
                status = ChatData.TYPE_ONLINE;
            }
            else
            {
                status = ChatData.TYPE_OFFLINE;
            }

            Tr.d(PrivateChat.class, "enableInput", "_lastStatusOnline: "+_lastStatusOnline);

            // Example: online after online leaves the list as it is, while -1 then online, or
            // offline then online, calls updateView.
            if (_lastStatusOnline == ChatData.TYPE_ONLINE && isOnline == true)
            {
                Tr.d(PrivateChat.class, "online already");
            }
            else if (_lastStatusOnline == ChatData.TYPE_OFFLINE && isOnline == false)
            {
                Tr.d(PrivateChat.class, "offline already");
            }
            else
            {
                Tr.d(PrivateChat.class, "update");
                updateView();
            }

            // Recorded after the comparison so the check above sees the previous status.
            _lastStatusOnline = status;
        }
    }

    /**
     * Needs _model to be set; the partner's user id, name and level are read from InfoJid and
     * parsed as numbers where needed.
     */
    public static void report()
    {
        Bundle data = new Bundle();

        ReportModel model = new ReportModel();
        model.setReportId(ReportModel.ID_CHAT);
        model.setUserId(Long.valueOf(InfoJid.getInfo(_model.getJid()).get(InfoJid.USER_ID)));
        String username = InfoJid.getInfo(_model.getJid()).get(InfoJid.USERNAME);

        String chatLog = "";
        HashMap<String, ArrayList<PrivateChatModel>> messages = ChatData.getMessages();
        if(messages != null && messages.get(_model.getJid()) != null)
        {
            ArrayList<PrivateChatModel> msg = messages.get(_model.getJid());

            String userLogOwnUsername = LoginData.getUsername();

            // Each entry adds a newline, the time, the sender (own login name for self messages,
            // else the partner's), a newline, the text and a newline; a self message "hi" at time
            // T adds "\nT <own name>\nhi\n".
            for (PrivateChatModel pcm : msg)
            {
                chatLog =  chatLog + "\n" + pcm.getTime() + " " + (pcm.getSelf()? userLogOwnUsername : username) + "\n" + pcm.getMsg() + "\n";
            }
        }

        // A log with no stored messages is passed on as null rather than as an empty string.
        chatLog = chatLog.equalsIgnoreCase("") ? null : chatLog;
        model.setChatLog(chatLog);

        data.putParcelable("model", new ReportViewModel(model,username,ReportViewModel.NO_AVATAR_ID,Integer.valueOf(InfoJid.getInfo(_model.getJid()).get(InfoJid.LEVEL))));

        MenuFragment.switchView(MenuFragment.SUB_REPORT, data);
    }
}
