/*
 * Sends reports to the server. The constructor picks report.object for private-message and
 * friend-request reports or report.chat for chat reports, and builds the URL with parameters taken
 * from a ReportModel. ReportAsyncTask then posts that URL in the background and reacts to the
 * reply. No request body is written, so all report data travels in the URL from ServerBase.getURI.
 * On success the user sees a toast and the menu steps back; failures are logged and, when the
 * reply mentions an error, reported by toast.
 */
package air.com.stardoll.access.views.report;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.R;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.components.notifications.CustomToast;
import air.com.stardoll.access.navigation.MenuFragment;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IInitialAsyncTask;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportData implements IInitialAsyncTask {
	/**
	 * Stays null when the report id matches none of the three handled ids.
	 */
	private String mUrl;

	@Override
	public String getName() {
		return ReportData.class.getName();
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public boolean methodGET() {
		return false;
	}

	/**
	 * Only logs the reply; the outcome is handled in ReportAsyncTask.onPostExecute.
	 */
	@Override
	public void setData(JSONObject _data) {
		Tr.d(ReportData.class, "data:", _data.toString());
	}
	
	public ReportData(ReportModel reportModel) {
		switch (reportModel.getReportId()) {
		case ReportModel.ID_PRIVATE_MESSAGE:
		case ReportModel.ID_FRIEND_REQUEST:
			mUrl = ServerBase.getURI(AccessActivity.context(), "report.object", getParams(reportModel));
			break;
		case ReportModel.ID_CHAT:
			mUrl = ServerBase.getURI(AccessActivity.context(), "report.chat", getParams(reportModel));
			break;
		}
	}
	
	/**
	 * Both object reports send oId holding the report id itself (10 or 22), plus rId, c and uId;
	 * chat reports use r and uid instead. Optional keys are added only when set: cId when the
	 * message id is not -1, h when a chat log exists, and b only when blocking is true, so false
	 * is never sent. Returns null if a put fails, and an empty object for an unknown id.
	 */
	private static JSONObject getParams(ReportModel reportModel) {
		JSONObject params = null;
		
		try {
			params = new JSONObject();
			switch (reportModel.getReportId()) {
			case ReportModel.ID_PRIVATE_MESSAGE:
				params.put("oId", reportModel.getReportId());
				params.put("rId", reportModel.getReason());
				params.put("c", reportModel.getComment());
				params.put("uId", reportModel.getUserId());
				if (reportModel.getMessageId() != -1) {
					params.put("cId", reportModel.getMessageId());
				}
				if (reportModel.getBlockUser()) {
					params.put("b", reportModel.getBlockUser());
				}
				break;
			case ReportModel.ID_FRIEND_REQUEST:
				params.put("oId", reportModel.getReportId());
				params.put("rId", reportModel.getReason());
				params.put("c", reportModel.getComment());
				params.put("uId", reportModel.getUserId());
				if (reportModel.getBlockUser()) {
					params.put("b", reportModel.getBlockUser());
				}
				break;
				case ReportModel.ID_CHAT:
					params.put("r", reportModel.getReason());
					params.put("c", reportModel.getComment());
					params.put("uid", reportModel.getUserId());
					if (reportModel.getChatLog() != null) {
						params.put("h", reportModel.getChatLog());
					}
					if (reportModel.getBlockUser()) {
						params.put("b", reportModel.getBlockUser());
					}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}

		return params;
	}
	
    public static class ReportAsyncTask extends AsyncTask<ReportData, Void, String> {
    	private ReportData mReportData;

    	@Override
    	protected String doInBackground(ReportData... params) {
    		mReportData = params[0];

    		HttpURLConnection urlConnection = null;
    		try {
    			URL url = new URL(mReportData.getUrl());
    			urlConnection = (HttpURLConnection) url.openConnection();
    			urlConnection.setRequestMethod("POST");
    			urlConnection.connect();
    			int statusCode = urlConnection.getResponseCode();

    			switch (statusCode) {
    			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
    				CustomDialog.alertDialog("Network connection error", "Client timeout.");
    				return null;
    			case HttpURLConnection.HTTP_CREATED:
    			case HttpURLConnection.HTTP_OK:
    				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    				StringBuilder sb = new StringBuilder();
    				String line;
    				while ((line = br.readLine()) != null) {
    					sb.append(line).append("\n");
    				}
    				br.close();
    				return sb.toString();
    			default:
    				return null;
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    			return null;
    		} catch (IOException e) {
    			e.printStackTrace();
    			return null;
    		} finally {
    			// The connection is released on every path, including the early returns inside the
    			// switch.
    			if (urlConnection != null) {
    				try {
    					urlConnection.disconnect();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}

    	@Override
    	protected void onPostExecute(String data) {
    		super.onPostExecute(data);

    		if (data == null) {
    			Tr.e(ReportAsyncTask.class, "data == null");
    		} else if (data.contains("error")) {
    			Tr.e(ReportAsyncTask.class, "data:", data);
    			CustomToast.show(AccessActivity.resources().getString(R.string.report_failed));
    		} else {
    			try {
    				if (data.contains("result")) {
    					boolean result = new JSONObject(data).getBoolean("result");
    					if (result) {
    						CustomToast.show(AccessActivity.resources().getString(R.string.report_sent_successfully));
    						MenuFragment.backTrace();
    					}
    				}
    			} catch (JSONException badJson) {
    				badJson.printStackTrace();
    			}
    		}
    	}
    }
}
