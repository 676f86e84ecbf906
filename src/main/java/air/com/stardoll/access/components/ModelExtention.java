package air.com.stardoll.access.components;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the models handed between screens in a Bundle with putParcelable. The bundles stay in
 * memory (MenuFragment keeps them), so the same instance is read back and nothing is written to
 * the parcel.
 */
public abstract class ModelExtention implements Parcelable
{
	@Override
	public int describeContents()
	{
		// No file descriptors in the contents; per the class comment, nothing is written at all.
		return 0;
	}

	@Override
	public void writeToParcel( final Parcel dest, final int flags )
	{
	}
}
