package air.com.stardoll.access.components.items;

import air.com.stardoll.access.R;

/**
 * Maps a payment level to its icon and frame drawables; unknown levels fall back to the normal
 * level's resources.
 */
public class PaymentLevel {
	private int mLevel;
	private int mResIcon;
	private int mResFrame;
	
	public final static int LEVEL_NORMAL = 0;
	public final static int LEVEL_SUPERSTAR = 1;
	public final static int LEVEL_ROYALTY = 2;
	
	public PaymentLevel(int level) {
		this.mLevel = level;
		
		switch (level) {
		case LEVEL_SUPERSTAR:
			this.mResIcon = R.drawable.ic_superstar;
			this.mResFrame = R.drawable.frame_superstar;
			break;
		case LEVEL_ROYALTY:
			this.mResIcon = R.drawable.ic_royalty;
			this.mResFrame = R.drawable.frame_royalty;
			break;
			
		case LEVEL_NORMAL:
		default:
			// Normal users get a transparent icon so layouts keep the same space.
			this.mResIcon = R.drawable.transparent_10x10;
			this.mResFrame = R.drawable.frame_regular;
			break;
		}
	}
	
	public int getLevel() {
		return this.mLevel;
	}
	
	public int getIcon() {
		return this.mResIcon;
	}
	
	public int getFrame() {
		return this.mResFrame;
	}
	
	/**
	 * Same mapping as the constructor without building an object; both switches must stay in step.
	 */
	public static int getIcon(int level) {
		int icon;
		switch (level) {
		case LEVEL_SUPERSTAR:
			icon = R.drawable.ic_superstar;
			break;
		case LEVEL_ROYALTY:
			icon = R.drawable.ic_royalty;
			break;
			
		case LEVEL_NORMAL:
		default:
			icon = R.drawable.transparent_10x10;
			break;
		}
		
		return icon;
	}
	
	public static int getFrame(int level) {
		int frame;
		switch (level) {
		case LEVEL_SUPERSTAR:
			frame = R.drawable.frame_superstar;
			break;
		case LEVEL_ROYALTY:
			frame = R.drawable.frame_royalty;
			break;
			
		case LEVEL_NORMAL:
		default:
			frame = R.drawable.frame_regular;
			break;
		}
		
		return frame;
	}
}
