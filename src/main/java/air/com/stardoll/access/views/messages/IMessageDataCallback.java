package air.com.stardoll.access.views.messages;

/**
 * Callback after message data loads; the flag tells whether another page exists.
 */
public interface IMessageDataCallback {
	public void execute(boolean more);
}
