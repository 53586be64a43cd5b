/*
 * Holds one signed-in user's session state: identity, the selected group and the known groups,
 * form titles paired with file paths, and access/refresh tokens with an expiry time. The no-arg
 * constructor builds the collections and then calls reset(), which puts every field back to its
 * signed-out default. Token validity is judged against the wall clock set by setTokenExpiresIn,
 * and isOnlineSignIn/isOfflineSignIn are derived from it together with the email and the online
 * flag. Directory and preference names are built from the user key. writeToParcel and the Parcel
 * constructor must read and write the fields in exactly the same order.
 */
package kr.galsavo.m_teresa.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.model.QuestionSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TestObject extends MySerializer implements Parcelable {
    private static final String TAG = TestObject.class.getName();
    /**
     * One permit, static, so it is shared by every instance; only setSignedIn takes it, and
     * isSignedIn reads the flag without it.
     */
    private static final Semaphore loginSemaphore = new Semaphore(1);
    /**
     * -1 after reset() means no user; the key is used in preference names and directory paths,
     * e.g. key 42 gives "42_session" and USER_DIR_PATH/42.
     */
    private long signInUserKey;
    private String signInUserName;
    private String signInUserPassword;
    private String signInUserEmail;
    private long vGroupKey;
    private String vGroupId;
    private String vGroupIdType;
    private String vGroupName;
    /**
     * These three collections are public and are cleared in place by reset(), but setmMyVgroupKeys
     * swaps the list reference, so old references held elsewhere go stale.
     */
    public ArrayList<Long> mMyVgroupKeys;
    public HashMap<Long, String> mMyVgroupNames;
    public HashMap<Long, Long> mMyRemoteVgroupKeys;

    /**
     * Parallel lists filled by setFormTitlesValues: titles[i] is the display name of the form
     * stored at values[i].
     */
    public List<String> docsetTitles;
    public List<String> docsetValues;

    private boolean isSignedIn;

    private boolean onlineSignIn;
    private String mAccessToken;
    private String mRefreshToken;
    private String mTokenType;
    private long mExpiresIn;
    /**
     * Absolute epoch milliseconds at which the token ends, derived in setTokenExpiresIn and
     * compared by isTokenExpired.
     */
    private long mExpirationLocalTime;

    /**
     * Long-to-String map written and read only through addFoo/getFoo, and carried through the
     * parcel.
     */
    HashMap<Long, String> foo;
    /**
     * The collections must exist before reset() runs, because reset() clears them and would
     * otherwise dereference null.
     */
    public TestObject()
    {
        mMyVgroupKeys = new ArrayList<>();
        mMyVgroupNames = new HashMap<>();
        mMyRemoteVgroupKeys = new HashMap<>();
        docsetTitles = new ArrayList<>();
        docsetValues = new ArrayList<>();
        isSignedIn = false;

        foo = new HashMap<>();
        reset();
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public void setSignedIn(boolean signedIn) {

        try {
            // If the wait is interrupted, the flag keeps its old value and the exception is only
            // printed.
            loginSemaphore.acquire();
            isSignedIn = signedIn;
            loginSemaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-user session preferences, named by getSessionPreName, e.g. user key 7 opens "7_session".
     */
    public SharedPreferences getPref(Context _context, long user_key)
    {
        return _context.getSharedPreferences(getSessionPreName(user_key), Context.MODE_PRIVATE);
    }


    public void reset()
    {
        setSignInUserKey(-1);
        setSignInUserName("");
        setSignInUserPassword("");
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
        // Passing 0 sets the expiration time to now, so isTokenExpired is true at once and
        // isOnlineSignIn is false after a reset.
        setTokenExpiresIn(0);
        setTokenType("");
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

    public void setSignInUserKey(long signInUserKey) {
        this.signInUserKey = signInUserKey;
    }

    public void setSignInUserName(String signInUserName) {
        this.signInUserName = signInUserName;
    }

    public void setSignInUserEmail(String signInUserEmail) {
        this.signInUserEmail = signInUserEmail;
    }

    public void setSignInUserPassword(String signInUserPassword) {
        this.signInUserPassword = signInUserPassword;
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

    public String getSignInUserPassword() {
        return signInUserPassword;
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

    public boolean isOnlineSignIn() {
        // All three conditions must hold: the online flag, a token with more than ten minutes
        // left, and a non-empty email.
        return onlineSignIn && !isTokenExpired() && !TextUtils.isEmpty(getSignInUserEmail());
    }

    public void setOnlineSignIn(boolean onlineSignIn) {
        this.onlineSignIn = onlineSignIn;
    }

    public boolean isOfflineSignIn() {
        // Offline means an email is known but the token is inside the expiry window; since an
        // expired token already makes isOnlineSignIn false, the online and offline states never
        // both hold.
        return !TextUtils.isEmpty(getSignInUserEmail()) && !isOnlineSignIn() && isTokenExpired();
    }

    public  static String getSettingPreName(long user_key){
        return String.format("%d_setting", user_key);
    }

    public  static String getSessionPreName(long user_key){
        return String.format("%d_session", user_key);
    }
    /**
     * The same suffix as getSettingPreName but with no user key in front.
     */
    public  static String getSettingPreNamePadWide(){
        return String.format("_setting");
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    public void setTokenExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
        // expiresIn is in seconds and is turned into milliseconds, e.g. 3600 gives now + 3,600,000
        // ms.
        mExpirationLocalTime = new Date().getTime() + getExpiresIn() * 1000;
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

    public boolean isTokenExpired() {
        // A token counts as expired once 600,000 ms (ten minutes) or less remain, so a 3600-second
        // token reports expired after about fifty minutes.
        return mExpirationLocalTime - new Date().getTime() <= 600000;
    }

    public List<String> getDocsetTitles() {
        return docsetTitles;
    }

    public void setDocsetTitles(ArrayList<String> docsetTitles) {
        // Replaces the list reference rather than copying, so a list obtained earlier from
        // getDocsetTitles stops reflecting the state.
        this.docsetTitles = docsetTitles;
    }

    public List<String> getDocsetValues() {
        return docsetValues;
    }

    public void setDocsetValues(ArrayList<String> docsetValues) {
        this.docsetValues = docsetValues;
    }

    /**
     * Rebuilds both docset lists from the general form directory: each regular file whose name
     * contains ".xml" anywhere is parsed as a QuestionSet, its title is taken in the current
     * language and its path is stored at the same index. The order follows listFiles, and if the
     * directory does not exist both lists end up empty.
     */
    public void setFormTitlesValues()
    {
        ArrayList<String> form_titles = new ArrayList<>();
        ArrayList<String> form_values = new ArrayList<>();

        String formDirPath = getGeneralFormDirPath();
        File formDir = new File(formDirPath);

        if( formDir.isDirectory()) {
            File[] files = formDir.listFiles();
            for(File file : files) {
                if (file.isFile() && file.getName().contains(".xml")) {
                    QuestionSet questionSet = new QuestionSet();
                    questionSet.importFromFile(file);
                    form_titles.add(questionSet.getDisplay(LanguageSelector.getCurrentLanguage()));
                    form_values.add(file.getPath());
                }
            }
        }
        // Fresh lists replace the old ones, so forms that were removed from disk drop out.
        setDocsetTitles(form_titles);
        setDocsetValues(form_values);
        Log.d(TAG, "setFormTitlesValues: ");
    }

    public String getSignInUserDirPath(){
        return MyKey.USER_DIR_PATH + File.separator + getSignInUserKey();
    }

    public String getGeneralFormDirPath(){
        // Depends on getSignInUserKey, so with no user signed in (key -1) the path points under
        // USER_DIR_PATH/-1.
        return getSignInUserDirPath() + File.separator + "form" + File.separator + "general";
    }

    public String getOutreachFormDirPath(){
        return getSignInUserDirPath() + File.separator + "form" + File.separator + "outreach";
    }

    public String getLibraryDirPath(){
        return getSignInUserDirPath() + File.separator + "library";
    }

    public String getvGroupName(Long vgroup_key) {
        // Returns null when the key has no stored name.
        return mMyVgroupNames.get(vgroup_key);
    }

    /**
     * Copies the group fields from the JSON object into this session and saves the group key in
     * the user's settings preferences; a null object changes nothing.
     */
    public void changeVgroupKeyPreference(JSONObject vgroup, Activity activity){
        SharedPreferences.Editor setting_pref_editor = activity.getSharedPreferences(getSettingPreName(getSignInUserKey()), Activity.MODE_PRIVATE).edit();
        Long vgroup_key = -1L;

        if (vgroup != null) {
            try {
                vgroup_key = vgroup.getLong("vgroup_key");
                setvGroupKey(vgroup_key);
                setvGroupId( vgroup.getString("vgroup_id") );
                setvGroupIdType( vgroup.getString("vgroup_id_type") );
                setvGroupName( vgroup.getString("vgroup_name") );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // commit() writes synchronously, so the preference is saved before the method returns.
            setting_pref_editor.putLong("SETTING_VGROUP_KEY", vgroup_key).commit();
        }
    }

    public void addFoo(long key, String value)
    {
        foo.put(key, value);
    }

    public String getFoo(long key)
    {
        return foo.get(key);
    }

    /*
    여기서부터는 Parcelable 인터페이스 구현 메소드 작성
     */
    protected TestObject(Parcel in) {
        // These defaults are overwritten by the reads below; they only mirror the no-arg
        // constructor.
        mMyVgroupKeys = new ArrayList<>();
        mMyVgroupNames = new HashMap<>();
        mMyRemoteVgroupKeys = new HashMap<>();
        docsetTitles = new ArrayList<>();
        docsetValues = new ArrayList<>();
        isSignedIn = false;

        foo = new HashMap<>();
        // Reads must follow the exact order of writeToParcel, or every later field is decoded from
        // the wrong bytes.
        signInUserKey = in.readLong();
        signInUserName = in.readString();
        signInUserPassword = in.readString();
        signInUserEmail = in.readString();
        vGroupKey = in.readLong();
        vGroupId = in.readString();
        vGroupIdType = in.readString();
        vGroupName = in.readString();
        mMyVgroupKeys = new ArrayList<Long>();
        in.readList(mMyVgroupKeys, Long.class.getClassLoader());
        // The maps travel as Java-serialized objects and are cast back without a check on their
        // element types.
        mMyVgroupNames = (HashMap<Long, String>) in.readSerializable();
        mMyRemoteVgroupKeys = (HashMap<Long, Long>) in.readSerializable();
        docsetTitles = in.createStringArrayList();
        docsetValues = in.createStringArrayList();
        // Booleans travel as single bytes, with any nonzero value read as true.
        isSignedIn = in.readByte() != 0;
        onlineSignIn = in.readByte() != 0;
        mAccessToken = in.readString();
        mRefreshToken = in.readString();
        mTokenType = in.readString();
        mExpiresIn = in.readLong();
        mExpirationLocalTime = in.readLong();
        foo = (HashMap<Long, String>) in.readSerializable();
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds instances through the Parcel
     * constructor.
     */
    public static final Creator<TestObject> CREATOR = new Creator<TestObject>() {
        @Override
        public TestObject createFromParcel(Parcel in) {
            return new TestObject(in);
        }

        @Override
        public TestObject[] newArray(int size) {
            return new TestObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order is a contract with TestObject(Parcel); adding or moving a field here needs
        // the same change there.
        dest.writeLong(signInUserKey);
        dest.writeString(signInUserName);
        dest.writeString(signInUserPassword);
        dest.writeString(signInUserEmail);
        dest.writeLong(vGroupKey);
        dest.writeString(vGroupId);
        dest.writeString(vGroupIdType);
        dest.writeString(vGroupName);
        // writeList pairs with readList, which fills the fresh list with Long elements using
        // Long's class loader.
        dest.writeList(mMyVgroupKeys);
        dest.writeSerializable(mMyVgroupNames);
        dest.writeSerializable(mMyRemoteVgroupKeys);
        dest.writeStringList(docsetTitles);
        dest.writeStringList(docsetValues);
        dest.writeByte((byte) (isSignedIn ? 1 : 0));
        dest.writeByte((byte) (onlineSignIn ? 1 : 0));
        dest.writeString(mAccessToken);
        dest.writeString(mRefreshToken);
        dest.writeString(mTokenType);
        dest.writeLong(mExpiresIn);
        dest.writeLong(mExpirationLocalTime);
        dest.writeSerializable(foo);
    }
}
