/*
 * Requests OAuth tokens from the server's /oauth/token endpoint and checks a JWT's expiry locally.
 * Both request methods put every parameter into the query string, percent-encoded with Uri.encode
 * so values containing & or = cannot split the query. Each POST is handed to MyRequestAsyncTask
 * with an empty access token, and the callback receives the parsed JSON and the status code.
 * Because MyRequestAsyncTask exempts the token path, these requests go out without a bearer header
 * and without a token check.
 */
package kr.galsavo.m_teresa.core;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.Serializable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class AccessToken implements Serializable {

    private static final long serialVersionUID = 731928518972881385L;
    private static final String TAG = AccessToken.class.getName();

    public void byAuthorizationCode(
        String authorizationCode,
        String clientId,
        String clientSecret,
        MyRequestAsyncTask.Callback callback)
    {
        // The redirect URI is the standard out-of-band OAuth value, encoded like the other
        // parameters.
        HttpPost httpPost = new HttpPost(new StringBuilder()
                .append(ServerEndpoint.BASE + "/oauth/token")
                .append(String.format("?client_id=%s&client_secret=%s&code=%s&grant_type=authorization_code&response_type=token&redirect_uri=%s",
                        Uri.encode(clientId),
                        Uri.encode(clientSecret),
                        Uri.encode(authorizationCode),
                        Uri.encode("urn:ietf:wg:oauth:2.0:oob")
                ))
                .toString());

        // token 요청 url (query 의 secret 은 기록하지 않음)
        Log.d(TAG, "by authorization code token url: " + httpPost.getURI().getPath());

        new MyRequestAsyncTask(callback, "").execute(new HttpUriRequest[]{httpPost});
    }

    public void byRefreshToken(
            String refreshToken,
            String clientId,
            String clientSecret,
            MyRequestAsyncTask.Callback callback)
    {
        HttpPost httpPost = new HttpPost(new StringBuilder()
                .append(ServerEndpoint.BASE + "/oauth/token")
                .append(String.format("?client_id=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token&response_type=token",
                        Uri.encode(clientId),
                        Uri.encode(clientSecret),
                        Uri.encode(refreshToken)
                ))
                .toString());

        // token 요청 url (query 의 secret 은 기록하지 않음)
        Log.d(TAG, "by refresh token token url: " + httpPost.getURI().getPath());

        new MyRequestAsyncTask(callback, "").execute(new HttpUriRequest[]{httpPost});
    }

    // JWT payload 의 exp(초) 를 현재 시각과 비교
    public static boolean isTokenExpired(String token) {
        // A blank token counts as expired without being decoded.
        if (StringUtil.isBlank(token)) {
            Log.i(TAG, "empty token");
            return true;
        } else {
            try {
                // Takes the second dot-separated segment, the JWT payload. A token without a dot
                // throws here and, like bad Base64, bad JSON or a missing exp, ends in the catch
                // and counts as expired.
                byte[] jsonByteArr = Base64.decode(token.split("\\.")[1], android.util.Base64.DEFAULT);

                JSONObject json = new JSONObject(new String(jsonByteArr));

                long exp = json.getLong("exp");

                long currentSeconds = System.currentTimeMillis() / 1000;

                // exp is in seconds, so the current time is divided down to seconds; equality
                // counts as expired, e.g. exp 1700 with the current second at 1700 returns true.
                if (currentSeconds >= exp) {
                    return true;
                } else {
                    return false;
                }

            } catch (java.lang.Exception e) {
                // 토큰 검증에 실패하였으므로 만료된 것으로 취급한다.
                e.printStackTrace();

                return true;
            }
        }
    }

}
