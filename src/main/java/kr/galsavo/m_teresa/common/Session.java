/*
 * Holds the signed-in user's session state in memory: user identity, the selected and available
 * vgroups, OAuth token data with a locally computed expiry, and the parallel lists of form titles
 * and file paths. reset() puts the fields back to sentinels (-1 keys, empty strings, an already
 * expired token), and both the constructor and signOut go through it. Per-user preference names
 * and directories are derived from the sign-in user key, so that key must be set before getPref,
 * the *DirPath methods or changeVgroupKeyPreference point at that user's locations. saveSession
 * writes the object to one fixed temp file, and any attempt to parcel it throws.
 */
package kr.galsavo.m_teresa.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.MySerializer;
import kr.galsavo.m_teresa.model.QuestionSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends MySerializer implements Parcelable {
	static final long serialVersionUID = -2390959050774638226L;
	private static String TAG = "Session";
	/**
	 * One permit shared by every Session instance, so concurrent setSignedIn calls write the flag
	 * one at a time.
	 */
	private static final Semaphore loginSemaphore = new Semaphore(1);

	public void setFoo(String foo) {
		this.foo = foo;
	}

	public String getFoo() {
		return foo;
	}

	public boolean isSignedIn() {
		return isSignedIn;
	}

	public void setSignedIn(boolean isSignedIn) {
		// If the thread is interrupted while waiting for the permit, the flag keeps its old value
		// and the stack trace is only printed.
		try {
			loginSemaphore.acquire();
			this.isSignedIn = isSignedIn;
			loginSemaphore.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String foo;
	private String vGroupId;
	private String vGroupIdType;
	private long vGroupKey;
	private String vGroupName;
	private ArrayList<Long> mMyVgroupKeys = new ArrayList<>();
	private HashMap<Long, String> mMyVgroupNames = new HashMap<>();
	private HashMap<Long, Long> mMyRemoteVgroupKeys = new HashMap<>();
	private long signInUserKey;
	private String signInUserName;
	private String signInUserEmail;
	private boolean onlineSignIn;

	// for online
	private String mAccessToken;
	private String mRefreshToken;
	private String mTokenType;
	private long mExpiresIn; // 만료까지 남은 시간 (초)
	/**
	 * Wall-clock milliseconds computed in setTokenExpiresIn; isTokenExpired measures the time left
	 * against this value.
	 */
	private long mExpirationLocalTime; // 만료 시각 (ms)

	/**
	 * Parallel lists: the title at index i belongs to the form file path at index i, and
	 * setFormTitlesValues fills both together.
	 */
	public List<String> docsetTitles = new ArrayList<>();
	public List<String> docsetValues = new ArrayList<>();

	// login
	private boolean isSignedIn = false;

	// Activity 상태 체크용
	private boolean mIsExternalActivityCalled;

	/**
	 * Starting from reset() means a new session reads as signed out with key -1, rather than with
	 * Java defaults such as key 0.
	 */
	public Session() {
		reset();
	}

	/**
	 * Opens the private preferences file named from the given key, so user key 42 gives
	 * "42_session".
	 */
	public SharedPreferences getPref(Context context, long user_key) {
		return context.getSharedPreferences(getSessionPreName(user_key), context.MODE_PRIVATE);
	}

	/**
	 * clear() empties the list and map objects currently held, which may be ones a caller passed
	 * to setmMyVgroupKeys, setDocsetTitles or setDocsetValues, so those caller references are
	 * emptied too. setTokenExpiresIn(0) sets the expiry to the current time, which isTokenExpired
	 * treats as expired.
	 */
	public void reset() {
		setSignInUserKey(-1);
		setSignInUserName("");
		setSignInUserEmail("");

		setvGroupKey(-1);
		setvGroupId("");
		setvGroupIdType("");
		setvGroupName("");

		setSignedIn(false);

		mMyVgroupKeys.clear();
		mMyVgroupNames.clear();
		mMyRemoteVgroupKeys.clear();

		docsetTitles.clear();
		docsetValues.clear();

		setSignedIn(false);
		setOnlineSignIn(false);

		setAccessToken("");
		setRefreshToken("");
		setTokenExpiresIn(0);
		setTokenType("");
	}

	public void addMyVgroupKey(long vGroupKey) {
		mMyVgroupKeys.add(vGroupKey);
	}

	public void setvGroupId(String vGroupId) {
		this.vGroupId = vGroupId;
	}

	public void setvGroupIdType(String vGroupIdType) {
		this.vGroupIdType = vGroupIdType;
	}

	public void setvGroupKey(long vGroupKey) {
		this.vGroupKey = vGroupKey;
	}

	public void setvGroupName(String vGroupName) {
		this.vGroupName = vGroupName;

	}

	public void setmMyVgroupKeys(ArrayList<Long> mMyVgroupKeys) {
		this.mMyVgroupKeys = mMyVgroupKeys;
	}

	public HashMap<Long, String> getmMyVgroupNames() {
		return mMyVgroupNames;
	}

	public HashMap<Long, Long> getmMyRemoteVgroupKeys() {
		return mMyRemoteVgroupKeys;
	}

	public void setSignInUserKey(long signInUserKey) {
		this.signInUserKey = signInUserKey;
	}

	public void setSignInUserName(String signInUserName) {
		this.signInUserName = signInUserName;
	}

	public void setSignInUserEmail(String signInUserEmail) {
		this.signInUserEmail = signInUserEmail;
	}

	public long getSignInUserKey() {
		return signInUserKey;
	}

	public String getSignInUserName() {
		return signInUserName;
	}

	public String getSignInUserEmail() {
		return signInUserEmail;
	}

	public String getvGroupId() {
		return vGroupId;
	}

	public String getvGroupIdType() {
		return vGroupIdType;
	}

	public long getvGroupKey() {
		return vGroupKey;
	}

	public String getvGroupName() {
		return vGroupName;
	}

	public ArrayList<Long> getMyVgroupKeys() {
		return mMyVgroupKeys;
	}

	/**
	 * True only when the online flag is set, more than the ten-minute margin is left on the token,
	 * and an email is stored; reset() clears all three.
	 */
	public boolean isOnlineSignIn() {
		return onlineSignIn
				&& !isTokenExpired()
				&& !TextUtils.isEmpty(getSignInUserEmail());
	}

	public void setOnlineSignIn(boolean onlineSignIn) {
		this.onlineSignIn = onlineSignIn;
	}

	/**
	 * Counts as offline when an email from an earlier sign-in remains but the local token expiry
	 * is within or past its ten-minute margin.
	 */
	public boolean isOfflineSignIn() {
		return (!TextUtils.isEmpty(getSignInUserEmail()) // 로그인 성공한 이력이 있음
				&& !isOnlineSignIn() // online sign in이 아님 (오프라인임)
				&& isTokenExpired()); // 토큰이 만료되었음
	}

	public static String getSettingPreName(long user_key) {
		return String.format("%d_setting", user_key);
	}

	public static String getSessionPreName(long user_key) {
		return String.format("%d_session", user_key);
	}

	// setting table (all user)
	public static String getSettingPreNamePadWide() {
		return "_setting";
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.mRefreshToken = refreshToken;
	}

	public void setTokenType(String tokenType) {
		this.mTokenType = tokenType;
	}

	/**
	 * Expiry is measured from the moment of this call, not from when the server issued the token.
	 * Example: expiresIn 3600 gives now + 3,600,000 ms, and because of the 10-minute margin
	 * isTokenExpired turns true after about 50 minutes.
	 */
	public void setTokenExpiresIn(long expiresIn) {
		this.mExpiresIn = expiresIn;
		this.mExpirationLocalTime = new Date().getTime() + (getExpiresIn() * 1000);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getTokenType() {
		return mTokenType;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	/**
	 * Returns true when 600,000 ms or less remain before mExpirationLocalTime, so a token with 9
	 * minutes left already counts as expired.
	 */
	public boolean isTokenExpired() {
		// 토큰 만료시간이 현재시간보다 큰 경우(아직 만료되지 않은 경우)에는 양수가 계산. 10분의 여유
		return ((mExpirationLocalTime - new Date().getTime()) <= (10 * 60 * 1000));
	}

	public List<String> getDocsetTitles() {
		return docsetTitles;
	}

	public void setDocsetTitles(ArrayList<String> docset_titles) {
		this.docsetTitles = docset_titles;
	}

	public List<String> getDocsetValues() {
		return docsetValues;
	}

	public void setDocsetValues(ArrayList<String> docset_values) {
		this.docsetValues = docset_values;
	}

	/**
	 * Rebuilds the form lists by scanning the user's general form directory; if that path is not a
	 * directory, both lists become empty. Each regular file whose name contains ".xml" anywhere is
	 * loaded as a QuestionSet, and its title in the current language and its path are appended at
	 * the same index. The order follows listFiles, which java.io.File does not guarantee.
	 */
	public void setFormTitlesValues() {
		// currentThreadTimeMillis counts this thread's running time, so the logged figure is CPU
		// time rather than wall time.
		long start = SystemClock.currentThreadTimeMillis();

		ArrayList<String> form_titles = new ArrayList<>();
		ArrayList<String> form_values = new ArrayList<>();

		String formDirPath = getGeneralFormDirPath();
		File formDir = new File(formDirPath);
		if (formDir.isDirectory()) {
			File[] files = formDir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					if (file.getName().contains(".xml")) {
						QuestionSet questionSet = new QuestionSet();
						questionSet.importFromFile(file);
						form_titles.add(questionSet.getDisplay(LanguageSelector.getCurrentLanguage()));
						form_values.add(file.getPath());
					}
				}
			}
		}

		// New lists replace the old references rather than refilling them, so lists obtained
		// earlier from getDocsetTitles or getDocsetValues keep their old contents.
		setDocsetTitles(form_titles);
		setDocsetValues(form_values);

		Log.d(TAG, "setFormTitlesValues: ");
		long end = SystemClock.currentThreadTimeMillis();
		Log.d(TAG, "setFormTitlesValues(ms): " + (end - start));

		// elapsedRealtime is milliseconds since boot, not the duration of this method.
		Log.d(TAG, "elapsed time: " + SystemClock.elapsedRealtime());
	}

	/**
	 * After reset the key is -1, which gives a directory name ending in "-1".
	 */
	public String getSignInUserDirPath() {
		return MyKey.USER_DIR_PATH + File.separator + getSignInUserKey();
	}

	public String getGeneralFormDirPath() {
		return getSignInUserDirPath() + File.separator + "form" + File.separator + "general";
	}

	public String getOutreachFormDirPath() {
		return getSignInUserDirPath() + File.separator + "form" + File.separator + "outreach";
	}

	public String getLibraryDirPath() {
		return getSignInUserDirPath() + File.separator + "library";
	}

	/**
	 * Returns null when the key has no stored name.
	 */
	public String getvGroupName(Long vgroup_key) {
		return mMyVgroupNames.get(vgroup_key);
	}

	/**
	 * Does nothing when vgroup is null. The fields are set in order, so a missing JSON key skips
	 * the remaining ones while the earlier ones keep their new values. If vgroup_key itself cannot
	 * be read, -1 is stored.
	 */
	public void changeVgroupKeyPreference(JSONObject vgroup, Activity activity) {
		// preference
		SharedPreferences setting_pref = activity.getSharedPreferences(
				Session.getSettingPreName(getSignInUserKey()),
				activity.MODE_PRIVATE);
		SharedPreferences.Editor setting_pref_editor = setting_pref.edit();
		// 선택한 vgroup 이 있다면 update
		Long vgroup_key = -1L;
		if (vgroup != null) {
			try {
				vgroup_key = vgroup.getLong("vgroup_key");
				setvGroupKey(vgroup_key);
				setvGroupId(vgroup.getString("vgroup_id"));
				setvGroupIdType(vgroup.getString("vgroup_id_type"));
				setvGroupName(vgroup.getString("vgroup_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setting_pref_editor.putLong("SETTING_VGROUP_KEY", vgroup_key);
			// commit() writes the preference synchronously on the calling thread.
			setting_pref_editor.commit();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Parceling is not supported: writeToParcel throws, and so does reading through CREATOR,
		// because the Parcel constructor throws UnsupportedOperationException.
		throw new UnsupportedOperationException("not implemented");
	}

	protected Session(Parcel in) {
		throw new UnsupportedOperationException("not implemented");
	}

	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		@Override
		public Session createFromParcel(Parcel source) {
			return new Session(source);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}
	};

	/**
	 * Writes through MySerializer.saveObject to the path from getSessionPath; an IOException
	 * reaches the caller.
	 */
	public void saveSession() throws IOException {
		saveObject(new File(getSessionPath()));
	}

	public static String getSessionPath() {
		// One fixed file under the temp directory, shared by all users, unlike the per-user
		// preference names.
		return new File(MyKey.TEMP_DIR_PATH, "session_object.bin").getAbsolutePath();
	}


	public boolean getIsExternalActivityCalled() {
		return mIsExternalActivityCalled;
	}

	public void setIsExternalActivityCalled(boolean bool) {
		this.mIsExternalActivityCalled = bool;
	}

	/**
	 * 사용자 로그아웃
	 */
	public void signOut(MySyncManager mySyncManager) {
		// Pending sync commands are emptied before the manager is destroyed, and only then is the
		// session cleared and saved.
		mySyncManager.emptyCommands();
		mySyncManager.destroy();

		// remove active session
		setSignedIn(false);
		reset();
		// The next start restores the session from its file, so it must say signed out too.
		try {
			saveSession();
		} catch (IOException e) {
			Log.e(TAG, "signOut: " + e);
		}
	}
}
