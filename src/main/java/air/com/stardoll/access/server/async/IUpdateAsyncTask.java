/*
 * Adds a view, a type and a switch-to-view flag to fetches.
 */
package air.com.stardoll.access.server.async;

public interface IUpdateAsyncTask extends IInitialAsyncTask
{
	public int view();

	public int type();

	public boolean switchToView();

	public void switchToView(boolean switchToView);
}
