package air.com.stardoll.access.views.addstardollars;

import air.com.stardoll.access.components.ModelExtention;

/**
 * One gift that comes with a stardollar product: the item id (also its image key) and its name.
 */
public class GiftsModel extends ModelExtention
{
	private int mId;
	private String mName;

	/**
	 * Both values are set only here; with no setters, a gift does not change after it is built.
	 */
	public GiftsModel(int id, String name)
	{
		mId = id;
		mName = name;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}
}
