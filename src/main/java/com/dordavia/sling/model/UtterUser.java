/*
 * Holds a user's profile fields and fetches the user's profile picture from S3 in the background.
 * setProfileData copies a Gson-mapped UserProfile into the fields, fixes the local photo path,
 * then posts mProfilePicDownloadRunnable to a lazily created BackgroundHandler, one minute later
 * if no bucket is known yet. The runnable starts a transfer into a per-user temp file and records
 * the transfer id in S3FileTransferHelper's observer map. S3ProfilePictureDownloadListener later
 * copies the temp file to the photo path, sets isProfileFetched and uses that map entry to notify
 * ServiceInvoker. getId lowercases the id, so every key and path built from it uses the lowercase
 * form.
 */
package com.dordavia.sling.model;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.ui.ServiceInvoker;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UtterUser {

	/**
	 * 60 * 1000 = 60000 ms, one minute; setProfileData waits this long before the download run
	 * when S3FileTransferHelper has no bucket yet.
	 */
	public static final int PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS = 60 * 1000;

	private static final String TAG = "UtterUser";
	/**
	 * Both transient fields exist only at runtime and are left out of any serialized form; each is
	 * created on first use and then reused for this user.
	 */
	private transient S3ProfilePictureDownloadListener mS3ProfilePictureDownloadListener = null;
	private transient BackgroundHandler mProfilePicDownloadHandler;
	private String id;
	private String mFullName;
	private int presence;
	private String mUserEmail;
	private String mUserRole;
	private String mStatusMessage;
	private String mContactNo;
	private float mRating;
	private String mInstitute;
	/**
	 * handleProfilePicDownload clears this and the listener sets it when a transfer completes; the
	 * runnable does nothing while it is true.
	 */
	private boolean isProfileFetched;
	private String mProfilePhotoPath;
	private String mCountryISOCode;
	private String mDisplayName;

	// Starts the S3 download of the profile picture into the temp file once a bucket is known
	private Runnable mProfilePicDownloadRunnable = new Runnable() {
		@Override
		public void run() {
			// All three must hold: not yet fetched, a non-blank bucket, and an id. If the bucket
			// is still blank when a delayed run fires, nothing is downloaded and this code does
			// not post itself again.
			if (!isProfileFetched() && StringUtils.isNotBlank(S3FileTransferHelper.getInstance().getBucket()) && UtterUser.this.getId() != null) {
				if (mS3ProfilePictureDownloadListener == null) {
					mS3ProfilePictureDownloadListener = new S3ProfilePictureDownloadListener();
				}
				// The S3 key is the profile folder followed by the lowercased id. Each user's
				// download lands in its own nested temp path, which the listener then moves.
				int downloadId = S3FileTransferHelper.getInstance().downloadFile(S3FileTransferHelper.getInstance().
								getProfileFolder() + UtterUser.this.getId(),
						getProfilePicTempPath(), mS3ProfilePictureDownloadListener);
				// A result of -1 means no transfer was registered, so nothing is recorded;
				// otherwise the id maps to this user's id and target path, which the listener
				// looks up on completion.
				if (downloadId != -1) {
					S3FileTransferHelper.getInstance().getTransferObservers().put(downloadId, new MediaDownloadInfo(UtterUser.this.getId(), mProfilePhotoPath));
				}
			}
		}
	};

	public UtterUser(String userId) {
		id = userId;
	}

	/**
	 * For id "Ab12" this yields getNestedTempDir() + "_ab12", because getId lowercases.
	 */
	private String getProfilePicTempPath() {
		return StoragePaths.getNestedTempDir() + "_" + getId();
	}

	/**
	 * The float parameter becomes the rating; the institute is not a parameter, so it stays null
	 * until setInstitute or setProfileData.
	 */
	public UtterUser(String userId, String fullName, int presence, String userEmail, String userRole,
	                 String statusMessage, String contactNo, float contactNo2, boolean isProfileFetched, String profilePhotoPath,
	                 String countryISOCode, String displayName) {
		id = userId;
		mFullName = fullName;
		this.presence = presence;
		mUserEmail = userEmail;
		mUserRole = userRole;
		mStatusMessage = statusMessage;
		mContactNo = contactNo;
		mRating = contactNo2;
		this.isProfileFetched = isProfileFetched;
		mProfilePhotoPath = profilePhotoPath;
		mCountryISOCode = countryISOCode;
		mDisplayName = displayName;
	}

	public String getFullName() {
		return mFullName;
	}

	/**
	 * When the stored full name is blank, falls back to what the active login method can supply;
	 * an unknown method, or one with nothing available, gives an empty string rather than null.
	 */
	public String getFullNameForDisplay() {
		if (StringUtils.isNotBlank(getFullName())) {
			return getFullName();
		}
		String loginMethod = LoginController.getInstance().getLoginMethod();
		switch (loginMethod) {
			case "facebook_login":
				Profile profile = Profile.getCurrentProfile();
				if (null != profile) {
					return profile.getName();
				}
				break;
			case "google_login":
				GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(UtterApp.appContext);
				if (acct != null) {
					return StringUtils.isNotBlank(acct.getDisplayName()) ? acct.getDisplayName() : "";
				}
				break;
			case "otp_phone_number":
				// The country is the one at the selected index; for example calling code "91" and
				// login id "98765" give "9198765".
				Country country = LoginController.getInstance().getCountries().
						get(LoginController.getInstance().getSelectedCountryIndex());
				String phoneNumber = LoginController.getInstance().getLoginId();
				if (StringUtils.isNotBlank(phoneNumber)) {
					return country.getCallingCode() + phoneNumber;
				}
				break;
		}
		return "";
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}

	public String getUserEmail() {
		return mUserEmail;
	}

	public void setUserEmail(String userEmail) {
		mUserEmail = userEmail;
	}

	public String getUserRole() {
		return mUserRole;
	}

	public String getContactNo() {
		return mContactNo;
	}

	public void setContactNo(String contactNo) {
		mContactNo = contactNo;
	}

	public String getInstitute() {
		return mInstitute;
	}

	public void setInstitute(String institute) {
		mInstitute = institute;
	}

	public float getRating() {
		return mRating;
	}

	/**
	 * Overwrites each profile field from the server copy, so a null there clears the local value;
	 * UserProfile's name and groups are not copied.
	 */
	public void setProfileData(UserProfile profile) {
		AppLogger.log(Log.INFO, TAG, "setProfileData");
		mFullName = profile.getFullName();
		mStatusMessage = profile.getStatusMessage();
		mUserEmail = profile.getUserEmail();
		mUserRole = profile.getUserRole();
		mContactNo = profile.getContactNo();
		mInstitute = profile.getInstitute();
		// The photo path is derived from the id, not from the profile, and points into that user's
		// profile directory.
		mProfilePhotoPath = StoragePaths.getProfileDirFor(getId()) + File.separator + getId();
		mRating = profile.getRating();
		mCountryISOCode = profile.getCountryISOCode();
		mDisplayName = profile.getDisplayName();
		// With no bucket yet the run is posted one minute later; otherwise it is posted with no
		// delay.
		if (StringUtils.isNullOrEmpty(S3FileTransferHelper.getInstance().getBucket())) {
			AppLogger.log(Log.INFO, TAG, "Delayed Profile Picture Download  ");
			handleProfilePicDownload(PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS);
		} else {
			handleProfilePicDownload(0);
		}
	}

	/**
	 * Clearing the flag first lets the runnable's guard pass even after an earlier success, so
	 * each profile update fetches the picture again.
	 */
	private void handleProfilePicDownload(int delay) {
		isProfileFetched = false;

		if (mProfilePicDownloadHandler == null)
			mProfilePicDownloadHandler = new BackgroundHandler();

		// Removing any pending run before posting keeps at most one queued download per user; two
		// quick calls leave a single post with the latest delay.
		mProfilePicDownloadHandler.removeCallbacks(mProfilePicDownloadRunnable);
		mProfilePicDownloadHandler.postDelayed(mProfilePicDownloadRunnable, delay);
	}

	/**
	 * Rebuilds the expected path on each call and returns it only when the file is already on
	 * disk, so before the first completed download callers get null.
	 */
	public String getProfilePhotoPath() {
		mProfilePhotoPath = StoragePaths.getProfileDirFor(getId()) + File.separator + getId();
		if (mProfilePhotoPath != null && FileUtils.fileExists(mProfilePhotoPath)) {
			return mProfilePhotoPath;
		}
		return null;
	}

	public void setProfilePhotoPath(String profilePhotoPath) {
		mProfilePhotoPath = profilePhotoPath;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		mStatusMessage = statusMessage;
	}

	/**
	 * Lowercases on every read, so ids differing only in case share the same S3 key and files;
	 * setId stores the raw value.
	 */
	public String getId() {
		return id.toLowerCase();
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPresence() {
		return presence;
	}

	public boolean isProfileFetched() {
		return isProfileFetched;
	}

	public void setIsProfileFetched(boolean isProfileFetched) {
		this.isProfileFetched = isProfileFetched;
	}

	public String getCountryISOCode() {
		return mCountryISOCode;
	}

	public void setCountryISOCode(String countryISOCode) {
		mCountryISOCode = countryISOCode;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public boolean isMandatoryProfileCompleted() {
		return StringUtils.isNotBlank(getFullName()) && StringUtils.isNotBlank(getDisplayName());
	}

	/**
	 * Inner class, so it reads and writes the enclosing user's fields and temp path; cancel and
	 * failure are only logged, with no retry.
	 */
	class S3ProfilePictureDownloadListener implements TransferListener {

		@Override
		public void onStateChanged(int id, TransferState state) {
			switch (state) {
				case COMPLETED:
					AppLogger.log(Log.INFO, "S3ProfilePictureDownloadListener: Profile Picture Downloaded.");
					// Move the downloaded picture from the temp file to the profile photo path
					try {
						// Copy then delete moves the temp file; if reading or writing throws, the
						// delete is skipped and only a log line records it.
						byte[] bytes = FileUtils.readFileBytes(getProfilePicTempPath());
						FileUtils.writeBytes(mProfilePhotoPath, bytes, false);
						FileUtils.deleteFile(getProfilePicTempPath());
					} catch (IOException e) {
						AppLogger.log(Log.ERROR, TAG, "Error in renaming the temp profile pic file : " + e.getMessage());
					}
					isProfileFetched = true;
					// The transfer id keys the entry the runnable stored; without one there is no
					// user to notify, so the method returns early.
					MediaDownloadInfo downloadInfo = (MediaDownloadInfo) S3FileTransferHelper.getInstance().getTransferObservers().get(id);
					if (downloadInfo == null) {
						return;
					}
					String userId = downloadInfo.getId();
					// The entry is removed before notifying, and the user id it held is what
					// ServiceInvoker receives.
					S3FileTransferHelper.getInstance().getTransferObservers().remove(Integer.valueOf(id));
					ServiceInvoker.invokeService(8, 103, userId);
					break;
				case CANCELED:
					AppLogger.log(Log.INFO, TAG, "S3ProfilePictureDownloadListener: Profile Picture Download Cancelled.");
					break;
				case FAILED:
					AppLogger.log(Log.INFO, TAG, "S3ProfilePictureDownloadListener: Profile Picture Download Failed.");
					break;
				default:
					break;
			}
		}

		@Override
		public void onProgressChanged(int id, long arg1, long arg2) {

		}

		@Override
		public void onError(int id, Exception ex) {
			AppLogger.log(Log.DEBUG, TAG, "S3ProfilePictureDownloadListener:onError");

		}
	}

	/**
	 * Gson target for the server's profile JSON: each SerializedName gives the JSON key, so
	 * "userFullName" fills mFullName and "countryCode" fills countryISOCode.
	 */
	public static class UserProfile {
		@SerializedName("userFullName")
		private String mFullName;
		@SerializedName("email")
		private String mUserEmail;
		@SerializedName("role")
		private String mUserRole;
		@SerializedName("statusMessage")
		private String mStatusMessage;
		@SerializedName("contactNo")
		private String mContactNo;
		@SerializedName("rating")
		private float mRating;
		@SerializedName("institute")
		private String mInstitute;
		@SerializedName("userName")
		private String mName;
		@SerializedName("groups")
		private ArrayList<String> groups;
		@SerializedName("countryCode")
		private String countryISOCode;
		@SerializedName("displayName")
		private String mDisplayName;

		public String getFullName() {
			return mFullName;
		}

		public String getUserEmail() {
			return mUserEmail;
		}

		public String getUserRole() {
			return mUserRole;
		}

		public String getStatusMessage() {
			return mStatusMessage;
		}

		public String getContactNo() {
			return mContactNo;
		}

		public float getRating() {
			return mRating;
		}

		public String getName() {
			return mName;
		}

		public String getInstitute() {
			return mInstitute;
		}

		public void setName(String name) {
			this.mName = name;
		}


		public ArrayList<String> getGroups() {
			return groups;
		}

		public void setGroups(ArrayList<String> groups) {
			this.groups = groups;
		}

		public String getCountryISOCode() {
			return countryISOCode;
		}

		public String getDisplayName() {
			return mDisplayName;
		}
	}
}
