package air.com.stardoll.access.views.chat;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.AccessApplication;
import air.com.stardoll.access.components.Base64DeEnCoder;
import air.com.stardoll.access.components.CustomTime;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.ServerURL;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.views.chat.onlineofflinelist.Chat;
import air.com.stardoll.access.views.chat.privatechat.PrivateChat;
import air.com.stardoll.access.views.chat.privatechat.PrivateChatModel;
import air.com.stardoll.access.views.login.LoginData;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatData implements IUpdateAsyncTask {

    /**
     * Domain and resource separator between the user id and the "level:username" part of a jid, as
     * built by InfoJid.createJid.
     */
    public static final String BASE_JID = "@www.chatsite.example/";
    /**
     * Codes read from the "t" field of each event object the page sends.
     */
    public static final int TYPE_ERROR = -1;
    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_OFFLINE = 2;
    public static final int TYPE_AWAY = 3;
    public static final int TYPE_MESSAGE_ERROR = 5;
    public static final int TYPE_NEW_MESSAGE = 6;
    public static final int TYPE_INFO_CONNECTING = 7;
    public static final int TYPE_INFO_CONNECTED = 8;
    public static final int TYPE_INFO_DISCONNECTED = 9;
    public static final int TYPE_INFO_CONN_FAILED = 10;
    public static final int TYPE_INFO_AUTH_FAILED = 11;
    public static final int TYPE_INFO_DISCONNECTING = 12;
    /**
     * Last decoded payload that raised a message-error alert, so that repeating the same payload
     * shows no second dialog.
     */
    private static String _lastDecodedErrorMessage = null;
    /**
     * Created by setDataString; sendMessage, clear and the reconnect cases use it.
     */
    private static WebView _webView;
    private static String _url = "";
    private final String base_url_live = ServerURL.host("https://www.chatsite.example/mcom/chat/chat.php");
    private final String base_url_trunk = ServerURL.host("https://www.trunk.dev.chatsite.example/mcom/chat/chat.php");
    /**
     * jid to the parsed fields from InfoJid.getInfo; recreated empty on every setDataString.
     */
    private static HashMap<String, HashMap<Integer,String>> _jids      = null;
    /**
     * jid to whether its last presence event was TYPE_ONLINE.
     */
    private static HashMap<String, Boolean>                 _jidsOnline = null;
    /**
     * jid to its conversation; created lazily by handleMessages and, unlike the presence maps,
     * kept across page loads.
     */
    private static HashMap<String, ArrayList<PrivateChatModel>> _messages = null;

    /**
     * Fixed answers for the IUpdateAsyncTask contract; setData and switchToView(boolean) ignore
     * their input.
     */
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
    public boolean switchToView() {
        return false;
    }

    @Override
    public void switchToView(boolean value) {}

    @Override
    public String getName()
    {
        return ChatData.class.getName();
    }

    @Override
    public void setData(JSONObject data) {}

    @Override
    public String getUrl()
    {
        // Builds a query of ap=1, the user id, the device ANDROID_ID and r=0, for example
        // "...chat.php?ap=1&u=42&d=<id>&r=0".
        int ap = 1;
        String u = LoginData.getUserId();
        String d = Settings.Secure.getString(AccessActivity.context().getContentResolver(), Settings.Secure.ANDROID_ID);
        int r = 0;

        // Compares two fixed API roots; they differ, so the live page URL is chosen. The result is
        // stored in the static _url, where later reloads read it.
        _url = (!"http://api.chatsite.example/".equals("http://api.trunk.dev.chatsite.example/v1/")) ?
                base_url_live :
                base_url_trunk;
        _url += "?ap=" + ap + "&u=" + u + "&d=" + d + "&r=" + r;
        return _url;
    }

    @Override
    public boolean methodGET()
    {
        return true;
    }

    /**
     * Resets the presence maps but not the message history, then builds a new WebView with
     * JavaScript enabled so the page's script can run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setDataString(String data) {

        _jids = new HashMap<>();
        _jidsOnline = new HashMap<>();

        _webView = new WebView(AccessActivity.context());
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        _webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Forward the page load progress (0 to 100) to the activity (0 to 10000)
                AccessActivity.activity().setProgress(progress * 100);
            }
        });

        // Intercept sdchat:// callbacks coming from the chat page
        _webView.setWebViewClient(new WebViewClient() {
            // Load errors are only logged; there is no retry here.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Tr.e(ChatData.class, "description: " + description);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("sdchat://json?")) {
                    // Runs handleResponse on the UI thread because it updates views and may call
                    // loadUrl on the WebView.
                    AccessActivity.activity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(url);
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // Uses _url as the base URL so that the page's relative references resolve against the
        // chat server.
        _webView.loadDataWithBaseURL(_url, data, "text/html", "utf-8", null);
    }

    /**
     * Strips the scheme prefix, Base64-decodes the rest and expects a JSON array of event objects
     * that each have an int "t".
     */
    private void handleResponse(String response) {
        response = response.replace("sdchat://json?", "");
        String decoded = Base64DeEnCoder.decode(response);
        boolean active = AccessApplication.isActive();
        try
        {
            // A JSONException on any element ends the whole batch, so later events in the same
            // array are dropped.
            JSONArray arr = new JSONArray(decoded);
            for (int i = 0; i < arr.length(); i++)
            {
                int type = ((JSONObject) arr.get(i)).getInt("t");
                switch(type)
                {
                    case TYPE_ERROR:
                        Tr.e(ChatData.class, "TYPE_ERROR:", decoded);
                        break;
                    case TYPE_MESSAGE_ERROR:
                        Tr.e(ChatData.class, "TYPE_MESSAGE_ERROR:", decoded);

                        // An identical payload to the previous error (case-insensitive) breaks out
                        // without alerting.
                        if (_lastDecodedErrorMessage == null || !_lastDecodedErrorMessage.equalsIgnoreCase(decoded))
                            _lastDecodedErrorMessage = decoded;
                        else
                            break;


                        {
                            // Reparses the same payload into arr, so the outer loop continues over
                            // identical content. Every message-error entry is handled here on the
                            // first hit, and later entries of this type then match
                            // _lastDecodedErrorMessage and break.
                            arr = new JSONArray(decoded);
                            for (int ii = 0; ii < arr.length(); ii++) {
                                JSONObject json = (JSONObject) arr.get(ii);
                                int t = json.getInt("t");
                                if (t == TYPE_MESSAGE_ERROR) {
                                    String message = json.getString("m");
                                    String s = json.getString("s");
                                    CustomDialog.alertDialog("Chat message not received", "User \"" + InfoJid.getInfo(s).get(InfoJid.USERNAME) + "\" did not receive your chat message \"" + message + "\".");

                                    if (_messages != null && _messages.get(s) != null) {
                                        ArrayList<PrivateChatModel> messages = _messages.get(s);
                                        for (PrivateChatModel pcm : messages) {
                                            // Each stored message whose text equals the failed
                                            // one, ignoring case, is rewritten as a not-delivered
                                            // note.
                                            if (pcm.getMsg().equalsIgnoreCase(message))
                                                pcm.setMsg("[message \"" + message + "\" was not delivered]");
                                        }

                                        updateUnreadStatus(s, messages);
                                    }
                                }
                            }
                        }
                        break;
                    case TYPE_INFO_CONNECTING:
                        Tr.d(ChatData.class, "TYPE_INFO_CONNECTING:", decoded);
                        break;
                    case TYPE_ONLINE:
                    case TYPE_OFFLINE:
                        Tr.d(ChatData.class, "ONLINE/OFFLINE (" + type + "):", decoded);
                        JSONObject json = arr.getJSONObject(i);
                        try
                        {
                            String jid = json.getString("j");
                            // Jids on that conference host are skipped and never enter the
                            // presence maps.
                            if (jid == null || jid.contains("muc.www.chatsite.example"))
                                break;

                            HashMap<Integer, String> oldInfoJid = _jids.get(jid);
                            HashMap<Integer, String> newInfoJid = InfoJid.getInfo(jid, type);
                            _jids.put(jid, newInfoJid);
                            _jidsOnline.put(jid, type == TYPE_ONLINE);
                            PrivateChat.updateOnline(jid, type);
                            // Redraws the contact list only while the chat menu is visible and the
                            // parsed info (id, level, name, online flag) actually changed.
                            if (MenuFragment.getCurrentView() == MenuFragment.MENU_CHAT && !InfoJid.areEqual(oldInfoJid, newInfoJid))
                                Chat.updateView();
                        }
                        catch (JSONException e)
                        {
                            Tr.e(ChatData.class, "jid does not exist");
                        }
                        break;
                    case TYPE_AWAY:
                        Tr.d(ChatData.class, "TYPE_AWAY:", decoded);
                        break;
                    case TYPE_NEW_MESSAGE:
                        json = arr.getJSONObject(i);
                        try
                        {
                            String senderJid = json.getString("s");
                            String message = json.getString("m");
                            handleMessages(senderJid, message, PrivateChatModel.USER_OTHER);
                        }
                        catch (JSONException e)
                        {
                            Tr.e(ChatData.class, "m or s does not exist, decoded:", decoded);
                        }
                        break;
                    case TYPE_INFO_CONNECTED:
                        Tr.d(ChatData.class, "TYPE_INFO_CONNECTED:", decoded);
                        break;
                    case TYPE_INFO_DISCONNECTED:
                        Tr.d(ChatData.class, "TYPE_INFO_DISCONNECTED:", decoded);
                        // On disconnect, reloads the chat page while the app is active, which
                        // reconnects. While inactive, it stays disconnected.
                        if (active)
                            _webView.loadUrl(_url);
                        break;
                    case TYPE_INFO_CONN_FAILED:
                        Tr.e(ChatData.class, "TYPE_INFO_CONN_FAILED:", decoded);
                        break;
                    case TYPE_INFO_AUTH_FAILED:
                        Tr.e(ChatData.class, "TYPE_INFO_AUTH_FAILED:", decoded);
                        break;
                    case TYPE_INFO_DISCONNECTING:
                        Tr.d(ChatData.class, "TYPE_INFO_DISCONNECTING:", decoded);
                        if (active)
                            _webView.loadUrl(_url);
                        break;
                }
            }
        }
        catch (JSONException e)
        {
            Tr.e(ChatData.class, e, "JSONException in handleResponse");
        }

    }

    /**
     * Records the message locally first, so it shows before delivery, then hands it to the page on
     * the UI thread. Needs setDataString to have created _webView.
     */
    public static void sendMessage(final String jid, final String message)
    {
        handleMessages(jid, message, PrivateChatModel.USER_SELF);
        AccessActivity.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String encodedMessage = Base64DeEnCoder.encode(message);
                // Joins any line breaks from the Base64 output so the javascript: URL holds a
                // single-line string literal.
                String[] encodedMessageSplit = encodedMessage.split("\n");
                encodedMessage = "";
                for (String enc : encodedMessageSplit)
                    encodedMessage += enc;

                // Escape the jid so it cannot break out of the JavaScript string literal
                String safeJid = jid == null ? null : jid.replace("\\", "\\\\").replace("'", "\\'");
                String loadUrl = "javascript:sendToUser('" + encodedMessage
                            + "','" + safeJid + "')";
                _webView.loadUrl(loadUrl);
            }
        });
    }

    public static boolean getOnline(String jid)
    {
        // Returns false when the maps are not built yet or the jid is unknown.
        return _jidsOnline != null && Boolean.TRUE.equals(_jidsOnline.get(jid));
    }

    public static HashMap<String, HashMap<Integer, String>> getJids()
    {
        return _jids;
    }

    public static HashMap<String, ArrayList<PrivateChatModel>> getMessages()
    {
        return _messages;
    }

    /**
     * Replaces the whole list for jid; _messages must already exist.
     */
    public static void updateUnreadStatus(String jid, ArrayList<PrivateChatModel> value)
    {
        _messages.put(jid, value);
    }

    /**
     * Appends one unread message for jid and refreshes the private chat, the chat list and the
     * drawer badge.
     */
    private static void handleMessages(String jid, String message, boolean fromSelf)
    {
        if (_messages == null)
            _messages = new HashMap<>();
        // Messages for jids on the conference host are dropped after the map exists but before any
        // list is created.
        if (jid != null && jid.contains("muc.www.chatsite.example"))
            return;
        if (_messages.get(jid) == null)
            _messages.put(jid, new ArrayList<PrivateChatModel>());
        _messages
                .get(jid)
                .add(new PrivateChatModel((fromSelf) ? PrivateChatModel.USER_SELF : PrivateChatModel.USER_OTHER, message, CustomTime.getTime(), true));

        PrivateChat.updateView();
        Chat.updateView();
        Drawer.setNotifications(3);
    }

    /**
     * Below API 18 clears the view directly; otherwise loads about:blank. Does nothing before the
     * WebView exists.
     */
    public static void clear()
    {
        if (_webView != null)
            if (Build.VERSION.SDK_INT < 18)
                _webView.clearView();
            else _webView.loadUrl("about:blank");
    }

    /**
     * Counts unread messages across every conversation; for example, lists with 2 and 1 unread
     * give 3. Returns 0 when there is no history.
     */
    public static int notification()
    {
        int unseenChatMessages = 0;
        if (_messages != null)
            for (Map.Entry pair : _messages.entrySet()) {
                String jid = String.valueOf(pair.getKey());
                if (_messages.get(jid) != null) {
                    ArrayList<PrivateChatModel> messages = _messages.get(jid);
                    for (PrivateChatModel pcm : messages)
                        if (pcm.getUnread())
                            unseenChatMessages++;
                }
            }
        return unseenChatMessages;
    }

    /**
     * Async task that fetches the chat page over HTTP
     */
    public static class ChatAsyncTask extends AsyncTask<ChatData, Void, String>
    {
        private ChatData mChatData;

        /**
         * Runs getUrl on the worker thread, which also sets _url before onPostExecute calls
         * setDataString.
         */
        protected String doInBackground(ChatData... data) {
            mChatData = data[0];

            HttpURLConnection urlConnection = null;
            try
            {
                URL url = new URL(mChatData.getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Codes other than 408, 200 and 201 fall through to the final return null.
                switch (responseCode)
                {
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT: //408
                        CustomDialog.alertDialog("Network connection", "Client timeout.");
                        return null;
                    case HttpURLConnection.HTTP_OK: //200
                    case HttpURLConnection.HTTP_CREATED: //201
                        BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null)
                        {
                            // Rejoins the body with "\n" after each line, including the last.
                            sb.append(output).append("\n");
                        }
                        br.close();
                        return sb.toString();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (urlConnection != null)
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            return null;
        }

        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            if (data == null) {
                Tr.e(ChatAsyncTask.class, "data == null,");
                return;
            }

            // Any occurrence of "error" in the body is logged instead of loaded.
            if (data.contains("error"))
            {
                Tr.e(ChatAsyncTask.class, "data:", data);
            }
            else
            {
                mChatData.setDataString(data);
            }
        }
    }
}
