package air.com.stardoll.access.server.async;

import org.json.JSONObject;

/**
 * Request descriptor run by the async tasks; getName is compared against data class names to
 * choose follow-up actions.
 */
public interface IInitialAsyncTask {
	/**
	 * Get the name of the calling class (for check and debug)
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * Get the connection type (GET or POST)
	 * 
	 * @return
	 */
	public boolean methodGET();

	/**
	 * Get the url for the connection
	 * 
	 * @return
	 */
	public String getUrl();

	/**
	 * Set the received JSON object to the correspondent object
	 * 
	 * @param data
	 */
	public void setData(JSONObject data);
}
