package air.com.stardoll.access.views.chat.onlineofflinelist;

import air.com.stardoll.access.components.ModelExtention;

/**
 * One row of the chat friends list; the private chat reads the friend from getUserModel().
 */
public class ChatModel extends ModelExtention
{
    private ChatUserModel mUserModel;

    public ChatModel(ChatUserModel userModel)
    {
        mUserModel = userModel;
    }

    public ChatUserModel getUserModel()
    {
        return mUserModel;
    }

    /**
     * A friend as the chat sees it: who it is, its jid, whether it is online and how many of its
     * messages are unread.
     */
    public static class ChatUserModel
    {
        private String mUsername;
        private long mAvatarId;
        private int mPaymentLevel;
        /**
         * Key into ChatData's presence and message maps.
         */
        private String mJid;
        private boolean mOnline;
        /**
         * Unread count at build time; 0 hides the badge in the row.
         */
        private int mUnread;

        /**
         * All values are fixed at construction, so online state and unread count are a snapshot; a
         * change shows only after Chat rebuilds the list.
         */
        public ChatUserModel(String username, long avatarId, int paymentLevel, String jid, boolean online, int unread)
        {
            mUsername = username;
            mAvatarId = avatarId;
            mPaymentLevel = paymentLevel;
            mJid = jid;
            mOnline = online;
            mUnread = unread;
        }

        public String getUsername()
        {
            return mUsername;
        }

        public long getAvatarId()
        {
            return mAvatarId;
        }

        public int getPaymentLevel()
        {
            return mPaymentLevel;
        }

        public String getJid()
        {
            return mJid;
        }

        public boolean getOnline()
        {
            return mOnline;
        }

        public int getUnread()
        {
            return mUnread;
        }
    }
}
