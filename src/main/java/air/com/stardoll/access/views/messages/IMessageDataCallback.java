package air.com.stardoll.access.views.messages;

/**
 * Callback after message data loads; the flag tells whether the recipient page is showing.
 */
public interface IMessageDataCallback {
	public void execute(boolean isRecipientPage);
}
