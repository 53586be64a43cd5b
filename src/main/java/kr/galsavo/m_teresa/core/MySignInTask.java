package kr.galsavo.m_teresa.core;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.db.DBManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in, online against the server or offline against the local DB, and fills the
 * shared Session.
 * <p>
 * Online: the e-mail and password are posted to the server's oauth/authorize for an authorization
 * code, the code is exchanged for tokens through {@link AccessToken#byAuthorizationCode}, and
 * {@link ServerEndpoint#ME_URL} gives the user and its groups. These are mirrored into TUser,
 * TVgroup and TVgroupUser (with the password's hash), so the same user can later sign in offline.
 * <p>
 * Offline: {@link DBManager#signInLocal} checks the e-mail and password hash.
 * <p>
 * Either way every group of the user gets its special patients (@@template, @@outreach,
 * @@timeseries), which the form manager, outreach and time series screens look up. The callback
 * runs on the caller's thread for offline sign-in and on the main thread for online sign-in.
 */
public class MySignInTask {

    private static final String TAG = MySignInTask.class.getName();

    /** The app's OAuth client, as the server knows it. */
    static final String CLIENT_ID = "m_teresa_android";
    static final String CLIENT_SECRET = "m_teresa_android_secret";

    public interface SignInCallback {
        void onSignInSuccess(boolean isOnline, Session session);
        void onSignInFailure(String reason);
    }

    private final Activity mActivity;
    private final DBManager mDb;
    private final SignInCallback mCallback;
    private final Session mSession;
    private final MySyncManager mSync;

    public MySignInTask(Activity activity, DBManager db, SignInCallback callback, Session session, MySyncManager sync) {
        mActivity = activity;
        mDb = db;
        mCallback = callback;
        mSession = session;
        mSync = sync;
    }

    /**
     * Offline sign-in with the credentials stored by an earlier online sign-in (or a local user).
     */
    public void signInLocal(String email, String password) {
        long userKey = mDb.signInLocal(email, password);
        if (userKey == -2) {
            mCallback.onSignInFailure(MyKey.REASON_UNKNOWN_EMAIL_LOCAL);
            return;
        }
        if (userKey < 0) {
            mCallback.onSignInFailure(MyKey.REASON_UNAUTHORIZED_LOCAL);
            return;
        }
        mSession.setAccessToken("");
        mSession.setRefreshToken("");
        mSession.setTokenType("");
        mSession.setTokenExpiresIn(0);
        finishSignIn(userKey, false);
    }

    /**
     * Online sign-in: authorization code, token, then ME_URL.
     */
    public void signIn(final String email, final String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("client_id", CLIENT_ID));
        params.add(new BasicNameValuePair("response_type", "code"));
        params.add(new BasicNameValuePair("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));
        HttpPost post = new HttpPost(ServerEndpoint.OAUTH_AUTHORIZE_URL);
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (IOException e) {
            mCallback.onSignInFailure(MyKey.REASON_UNKNOWN_FAILURE);
            return;
        }

        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {
            @Override
            public void onCompleted(List<JSONObject> objects, int statusCode) {
                if (statusCode == 401 || statusCode == 403) {
                    mCallback.onSignInFailure(MyKey.REASON_UNAUTHORIZED_REMOTE);
                    return;
                }
                String code = statusCode == 200 && objects.size() > 0 ? objects.get(0).optString("code", "") : "";
                if (code.isEmpty()) {
                    mCallback.onSignInFailure(MyKey.REASON_UNKNOWN_FAILURE);
                    return;
                }
                new AccessToken().byAuthorizationCode(code, CLIENT_ID, CLIENT_SECRET, new MyRequestAsyncTask.Callback() {
                    @Override
                    public void onCompleted(List<JSONObject> tokens, int statusCode) {
                        onToken(tokens, statusCode, password);
                    }
                });
            }
        }, "").execute(post);
    }

    private void onToken(List<JSONObject> tokens, int statusCode, final String password) {
        if (statusCode != 200 || tokens.size() == 0 || tokens.get(0).optString("access_token", "").isEmpty()) {
            mCallback.onSignInFailure(statusCode == 401 ? MyKey.REASON_UNAUTHORIZED_REMOTE : MyKey.REASON_UNKNOWN_FAILURE);
            return;
        }
        JSONObject token = tokens.get(0);
        final String accessToken = token.optString("access_token");
        mSession.setAccessToken(accessToken);
        mSession.setRefreshToken(token.optString("refresh_token", ""));
        mSession.setTokenType(token.optString("token_type", "bearer"));
        mSession.setTokenExpiresIn(token.optLong("expires_in", 0));

        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {
            @Override
            public void onCompleted(List<JSONObject> objects, int statusCode) {
                if (statusCode != 200 || objects.size() == 0) {
                    mCallback.onSignInFailure(statusCode == 401 ? MyKey.REASON_UNAUTHORIZED_REMOTE : MyKey.REASON_UNKNOWN_FAILURE);
                    return;
                }
                try {
                    long userKey = mirrorMe(objects.get(0), password);
                    finishSignIn(userKey, true);
                } catch (JSONException e) {
                    Log.e(TAG, "me: " + e);
                    mCallback.onSignInFailure(MyKey.REASON_UNKNOWN_FAILURE);
                }
            }
        }, accessToken).execute(new HttpGet(ServerEndpoint.ME_URL));
    }

    /**
     * Copies the user of ME_URL and its groups into the local DB. Returns the local user key.
     */
    private long mirrorMe(JSONObject me, String password) throws JSONException {
        String name = me.getString("user_name");
        String email = me.getString("email");
        long userKey = mDb.createUserIfNotExist(name, email, password);
        // An existing local user takes the name and the password that the server just accepted.
        mDb.updateUserLocal(userKey, name, password);

        JSONArray vgroups = me.optJSONArray("vgroups");
        if (vgroups == null)
            vgroups = new JSONArray();
        Long[] localKeys = new Long[vgroups.length()];
        for (int i = 0; i < vgroups.length(); i++) {
            JSONObject g = vgroups.getJSONObject(i);
            long localKey = mDb.createVgroupIfNotExistsOrUpdate(g.getString("vgroup_name"), g.getString("vgroup_type"),
                    g.getString("vgroup_id"), g.getString("vgroup_id_type"), g.getLong("vgroup_key"));
            mDb.createVgroupUserIfNotExists(localKey, userKey);
            localKeys[i] = localKey;
        }
        mDb.deleteVgroupUserNotInVgroups(localKeys, userKey);
        return userKey;
    }

    /**
     * Fills and saves the session for the signed-in user, makes the special patients of each
     * group, and reports success.
     */
    private void finishSignIn(long userKey, boolean isOnline) {
        JSONObject user = mDb.getUserLocal(userKey);
        if (user == null) {
            mCallback.onSignInFailure(MyKey.REASON_UNKNOWN_FAILURE);
            return;
        }
        mSession.setSignInUserKey(userKey);
        mSession.setSignInUserName(user.optString("user_name"));
        mSession.setSignInUserEmail(user.optString("email"));
        ArrayList<Long> vgroupKeys = mDb.getMyLocalVgroupKeys(userKey);
        mSession.setmMyVgroupKeys(vgroupKeys);
        mSession.getmMyVgroupNames().clear();
        mSession.getmMyRemoteVgroupKeys().clear();
        for (Long vgroupKey : vgroupKeys) {
            JSONObject vgroup = mDb.getVgroupLocal(vgroupKey);
            if (vgroup != null) {
                mSession.getmMyVgroupNames().put(vgroupKey, vgroup.optString("vgroup_name"));
                long remoteKey = vgroup.optLong("remote_vgroup_key", -1);
                if (remoteKey > 0)
                    mSession.getmMyRemoteVgroupKeys().put(vgroupKey, remoteKey);
            }
            mDb.createSpecialPatientLocalIfNotExist(vgroupKey, MyKey.M_TERESA_TEMPLATE_PATIENT_ID, MyKey.M_TERESA_TEMPLATE_PATIENT_ID);
            mDb.createSpecialPatientLocalIfNotExist(vgroupKey, MyKey.M_TERESA_OUTREACH_PATIENT_ID, MyKey.M_TERESA_OUTREACH_PATIENT_ID);
            mDb.createSpecialPatientLocalIfNotExist(vgroupKey, MyKey.M_TERESA_TIME_SERIES_PATIENT_ID, MyKey.M_TERESA_TIME_SERIES_PATIENT_ID);
        }
        mSession.setOnlineSignIn(isOnline);
        mSession.setSignedIn(true);
        mDb.setSignedInSession(mSession);
        try {
            mSession.saveSession();
        } catch (IOException e) {
            Log.e(TAG, "saveSession: " + e);
        }
        mCallback.onSignInSuccess(isOnline, mSession);
    }
}
