/*
 * Runs one or more HTTP requests off the UI thread, turns each response body into JSON objects,
 * and passes the combined list and a status code to a callback on the UI thread. A request gets a
 * bearer header and is sent only when the stored access token is non-empty and its JWT exp has not
 * passed; OAuth paths are the exception and always go out without the header. A static semaphore
 * shared by every instance limits how many requests execute at once, and each request gets a fresh
 * DefaultHttpClient that is shut down afterwards. Failures are logged per request and the loop
 * moves on, so the result list holds only what parsed successfully.
 */
package kr.galsavo.m_teresa.core;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import kr.galsavo.m_teresa.utils.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRequestAsyncTask extends AsyncTask<HttpUriRequest, Void, List<JSONObject>> {

    private static final String TAG = MyRequestAsyncTask.class.getCanonicalName();
    private Callback mCallback;

    /**
     * Stays -99 when no request got a response. Otherwise it holds the status of the last request
     * that did, because each response overwrites it.
     */
    private int mStatusCode = -99;
    private String mAccessToken;

    // HTTP 요청을 동시에 최대 5개까지만 처리하도록 함
    static Semaphore mSemaphore = new Semaphore(5);

    /**
     * Called on the UI thread from onPostExecute with every collected object and mStatusCode.
     */
    public interface Callback {
        void onCompleted(List<JSONObject> objects, int statusCode);
    }

    HttpClient mHttpClient = null;

    /**
     * A null token is stored as "", so later checks treat it the same as having no token.
     */
    public MyRequestAsyncTask(Callback callback, String accessToken) {
        mCallback = callback;
        mAccessToken = accessToken;
        if (mAccessToken == null) mAccessToken = "";
    }

    /**
     * With a null callback the results are dropped.
     */
    protected void onPostExecute(List<JSONObject> objects) {
        if (mCallback != null) {
            mCallback.onCompleted(objects, mStatusCode);
        }
    }

    protected List<JSONObject> doInBackground(HttpUriRequest... requests) {

        List<JSONObject> objects = new ArrayList<>();

        for (HttpUriRequest request : requests) {
            try {
                // The path tests use contains, so a path with one of these fragments anywhere,
                // e.g. /api/oauth/token, is treated as an OAuth endpoint.
                if (StringUtil.isEmpty(mAccessToken)
                        || request.getURI().getPath().contains("oauth2/authorize")
                        || request.getURI().getPath().contains("oauth2/token")
                        || request.getURI().getPath().contains("oauth/authorize")
                        || request.getURI().getPath().contains("oauth/token")) {
                    // authorization 을 사용하지 않는 경우
                } else {
                    request.addHeader("Authorization", "Bearer " + mAccessToken);
                }

                // A request is sent only for an OAuth path or with a non-empty token whose JWT exp
                // is still in the future. A skipped request adds nothing to the result and leaves
                // mStatusCode unchanged.
                if ((!StringUtil.isEmpty(mAccessToken) && !AccessToken.isTokenExpired(mAccessToken))
                        || request.getURI().getPath().contains("oauth2/authorize")
                        || request.getURI().getPath().contains("oauth2/token")
                        || request.getURI().getPath().contains("oauth/authorize")
                        || request.getURI().getPath().contains("oauth/token")) {
                    // endpoint 가 oauth 이거나 유효한 access token 이 있는 경우 request 를 처리함
                } else { // mAccessToken 이 empty string 이거나 expired 상태
                    Log.i(TAG, "Access token has been expired. We do not send request." + request.getURI().getPath());

                    // 요청을 보내지 않고 다음 request 로 넘어감
                    continue;
                }

                // The field is null on each pass because the finally below shuts down and clears
                // the client after every request.
                if (mHttpClient == null) {
                    mHttpClient = new DefaultHttpClient();
                }

                HttpContext httpContext = new BasicHttpContext();

                // These headers go on every request that is sent; their numeric values are fixed
                // in the code.
                request.addHeader("ANDROID_ID", MySyncManager.getAndroidId());
                request.addHeader("version_code", String.valueOf(37));
                request.addHeader("version_code_db", String.valueOf(2));
                request.addHeader("sdk_int", String.valueOf(Build.VERSION.SDK_INT));

                // query 에 secret 이 포함될 수 있으므로 path 만 기록
                Log.d(TAG, "request: " + request.getMethod() + " " + request.getURI().getPath());

                String jsonString = null;
                // acquired guards the release, so an interruption during acquire does not give
                // back a permit that was never taken.
                boolean acquired = false;
                try {
                    // permit 을 얻을 때까지 대기 (동시 요청 수 제한)
                    mSemaphore.acquire();
                    acquired = true;
                    Log.d(TAG, "[MyRequestAsyncTask] Begin execute");
                    Log.d(TAG, "[MyRequestAsyncTask] Permits(Acquire): " + mSemaphore.availablePermits() + " Queue: " + mSemaphore.getQueueLength());

                    // The request and the body read both run while a permit is held, so at most
                    // five of them are in flight across all instances.
                    HttpResponse response = mHttpClient.execute(request, httpContext);

                    Log.d(TAG, "[MyRequestAsyncTask] End execute");

                    // response status 를 획득하고 string 으로 변환
                    mStatusCode = response.getStatusLine().getStatusCode();
                    jsonString = EntityUtils.toString(response.getEntity());

                    String cookieOrigin = httpContext.getAttribute("http.cookie-origin").toString();

                    Log.d(TAG, "doInBackground: " + cookieOrigin);

                    Log.d(TAG, "doInBackground: json string length: " + jsonString.length());
                } finally {
                    if (acquired) {
                        mSemaphore.release();
                    }

                    // 한번 쓴 DefaultHttpClient 인스턴스는 정리
                    if (mHttpClient != null) {
                        // Shutting down the connection manager closes its connections, and
                        // clearing the field makes the next request build a new client.
                        mHttpClient.getConnectionManager().shutdown();
                        mHttpClient = null;
                        System.gc();
                    } else {
                        Log.e(TAG, "mHttpClient is null");
                    }

                    Log.d(TAG, "MyRequestAsync Permits(Release): " + mSemaphore.availablePermits() + " Queue: " + mSemaphore.getQueueLength());
                }

                // Parsing looks only at the first character, so a body with leading whitespace
                // falls to the wrapper branch. Example: body OK with status 200 becomes
                // {"contents":"OK","statusCode":200}.
                if (jsonString.startsWith("{")) { // JSONObject 인 경우
                    JSONObject jsonObject = new JSONObject(jsonString);
                    objects.add(jsonObject);
                } else if (jsonString.startsWith("[")) { // JSONArray인 경우
                    // Each array element must be an object; if one is not, the elements before it
                    // stay in the list when the JSONException is thrown.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        objects.add(jsonArray.getJSONObject(i));
                    }
                } else { // JSONObject 도 JSONArray 도 아닌 경우
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("contents", jsonString);
                    jsonObject.put("statusCode", mStatusCode);

                    objects.add(jsonObject);
                }
            } catch (ClientProtocolException e) {
                // Each catch ends only the current request, and the loop continues with the next
                // one.
                Log.e(TAG, "client protocol exception");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "io exception");
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e(TAG, "json exception");
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // Even an OutOfMemoryError is caught and logged, and the loop continues.
                Log.e(TAG, "out of memory");
            } catch (Exception e) {
                Log.e(TAG, "error");
            } finally {
                Log.d(TAG, "----------------------------------------");
            }
        }

        return objects;
    }

    /**
     * Number of threads waiting for a permit, as estimated by the semaphore.
     */
    public static int getQueueLength() {
        return mSemaphore.getQueueLength();
    }

    /**
     * Permits currently free, out of five.
     */
    public static int getPermits() {
        return mSemaphore.availablePermits();
    }
}
