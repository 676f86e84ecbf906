/*
 * Bundles a ReportModel with a user name, avatar id and level; it adds no logic beyond plain
 * getters and setters.
 */
package air.com.stardoll.access.views.report;

import air.com.stardoll.access.components.ModelExtention;

public class ReportViewModel extends ModelExtention {
	// Data
	public static final int NO_AVATAR_ID = -2;

	private ReportModel mReportModel;
	private String mUsername;
	private long mAvatarId;
	private int mLevel;

	public ReportViewModel(ReportModel reportModel, String username, long avatarId, int level) {
		mReportModel = reportModel;
		mUsername = username;
		mAvatarId = avatarId;
		mLevel = level;
	}

	public ReportModel getReportModel() {
		return mReportModel;
	}

	public String getUsername() {
		return mUsername;
	}

	public long getAvatarId() {
		return mAvatarId;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setReportModel(ReportModel value) {
		mReportModel = value;
	}

	public void setUsername(String value) {
		mUsername = value;
	}

	public void setAvatarId(long value) {
		mAvatarId = value;
	}

	public void setLevel(int value) {
		mLevel = value;
	}
}
