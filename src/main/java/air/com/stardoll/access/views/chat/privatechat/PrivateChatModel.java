/*
 * Holds one chat list row: either a date header built from a date alone, or a message with sender
 * flag, text, time, online flag and unread flag. A non-null getDate() is what marks a row as a
 * header. The message constructors force unread to false for the user's own messages. After
 * construction only the unread flag and the text can change.
 */
package air.com.stardoll.access.views.chat.privatechat;

import air.com.stardoll.access.components.ModelExtention;

public class PrivateChatModel extends ModelExtention 
{
    /**
     * Values for the self argument; true marks the user's own message.
     */
    public static boolean USER_SELF      = true ;
    public static boolean USER_OTHER     = false;
    
    private String        mDate          ;
    private String        mTime          ;
    private String        mMsg           ;

    private boolean       mOnline        ;
    private boolean       mSelf          ; // false: User Other, true: User Self
    private boolean       mUnread        ;
            
    public PrivateChatModel(boolean online, boolean self, String msg, String time, boolean unread)
    {
        mOnline         = online;
        mSelf           = self;
        mMsg            = msg;
        mTime           = time;
        mDate           = null;
        // Own messages are never unread, whatever value is passed.
        mUnread         = self?false:unread;
    }

    public PrivateChatModel(boolean self, String msg, String time, boolean unread)
    {
        mOnline         = false;
        mSelf           = self;
        mMsg            = msg;
        mTime           = time;
        mDate           = null;
        mUnread         = self?false:unread;
    }

    /**
     * Header row: every other field keeps its default, so getSelf() and getUnread() return false
     * and getMsg() and getTime() return null.
     */
    public PrivateChatModel(String inDate)
    {
        mDate           = inDate;
    }

    public boolean getOnline()
    {
        return mOnline;
    }

    public boolean getSelf()
    {
        return mSelf;
    }

    public String getMsg()
    {
        return mMsg;
    }

    public String getTime()
    {
        return mTime;
    }

    public String getDate()
    {
        return mDate;
    }
    
    public boolean getUnread()
    {
        return mUnread;
    }

    public void setUnread(boolean value)
    {
        mUnread = value;
    }

    public void setMsg(String value)
    {
        mMsg = value;
    }
}
