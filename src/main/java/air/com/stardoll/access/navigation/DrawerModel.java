/*
 * Holds one navigation drawer entry: an icon resource id, a title, a notification count and a
 * position. Only the three-argument constructor takes a count; the two-argument one sets it to -1.
 */
package air.com.stardoll.access.navigation;

import air.com.stardoll.access.components.ModelExtention;

public class DrawerModel extends ModelExtention
{

	/**
	 * Stays -1 until setPosition is called, because neither constructor sets it.
	 */
	private int mPosition = -1;

	private int mIconResource;

	private String mTitle;

	private int mNotificationAmount;

	public DrawerModel( final int iconResource, final String title )
	{
		mIconResource = iconResource;
		mTitle = title;

		mNotificationAmount = -1;
	}

	public DrawerModel( final int iconResource, final String title, final int notificationAmount )
	{
		mIconResource = iconResource;
		mTitle = title;

		mNotificationAmount = notificationAmount;
	}

	public int getPosition()
	{
		return mPosition;
	}

	public int getNotificationAmount()
	{
		return mNotificationAmount;
	}

	public int getIconResource()
	{
		return mIconResource;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setPosition( final int value )
	{
		mPosition = value;
	}

	public void setTitle( final String value )
	{
		mTitle = value;
	}

	public void setNotificationAmount( final int value )
	{
		mNotificationAmount = value;
	}
}
