package air.com.stardoll.access.views.chat;

import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.database.FriendsItem;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoJid {

    public static final int USER_ID = 0;
    public static final int LEVEL = 1;
    public static final int USERNAME = 2;
    public static final int TYPE = 3;

    public static HashMap<Integer, String> getInfo(String jid, int type)
    {
        // Splits on "/", ":" or the domain and drops empty pieces; createJid(42, 3, "user1") gives
        // "42", "", "3", "user1", and after filtering [42, 3, user1].
        String[] split = jid.split("\\/|:|@www.chatsite.example");
        ArrayList<String> splitList = new ArrayList<>();
        for (String s : split)
            if (!s.equalsIgnoreCase(""))
                splitList.add(s);
        // An unusual jid is only logged. Missing fields become null, and pieces beyond the third
        // are ignored.
        if (splitList.size() != 3)
            Tr.e(InfoJid.class, "weird JID: " + jid);
        // Missing parts are kept as null.
        while (splitList.size() < 3)
            splitList.add(null);
        HashMap<Integer, String> jidInfo = new HashMap<>();
        jidInfo.put(USER_ID, splitList.get(0));
        jidInfo.put(LEVEL, splitList.get(1));
        jidInfo.put(USERNAME, splitList.get(2));
        // Any type other than online or offline leaves TYPE absent.
        if (type == ChatData.TYPE_ONLINE)
            jidInfo.put(TYPE, "true");
        else if (type == ChatData.TYPE_OFFLINE)
            jidInfo.put(TYPE, "false");
        return jidInfo;
    }

    public static HashMap<Integer, String> getInfo(String jid)
    {
        // Passes -1 so no presence flag is set, then marks TYPE as "unspecified".
        HashMap<Integer, String> jidInfo = getInfo(jid, -1);
        jidInfo.put(TYPE, "unspecified");
        return jidInfo;
    }

    public static boolean areEqual(HashMap<Integer, String> jid1, HashMap<Integer, String> jid2)
    {
        // Two nulls are equal and one null is unequal. Otherwise all four fields must match, since
        // the TYPE check binds with the three field checks.
        return (jid1 == null && jid2 != null || jid1 != null && jid2 == null) ?
                false :
                (jid1 == null || (equalKeys(jid1, jid2, InfoJid.USER_ID) &&
                                  equalKeys(jid1, jid2, InfoJid.LEVEL) &&
                                  equalKeys(jid1, jid2, InfoJid.USERNAME)) &&
                                  equalKeys(jid1, jid2, InfoJid.TYPE));
    }

    private static boolean equalKeys(@NonNull HashMap<Integer, String> jid1, @NonNull HashMap<Integer, String> jid2, int key)
    {
        String data1 = jid1.get(key);
        String data2 = jid2.get(key);
        // True when both values are null, or both are non-null and match case-sensitively.
        return (data1 != null || data2 == null) && (data1 == null || data2 != null) && (data1 == null || data1.equals(data2));
    }

    public static String createJid(long userId, int paymentLevel, String username) {
        return userId + ChatData.BASE_JID + paymentLevel + ":" + username;
    }

    public static String getJid(FriendsItem fi) {
        return fi.getUserId() + ChatData.BASE_JID + fi.getPaymentLevel() + ":" + fi.getName();
    }
}
