package kr.galsavo.m_teresa.core;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET of a URL into a file. Errors are logged; the caller checks the file's size.
 */
public class HttpRequestDownload {
    private static final String TAG = "HttpRequestDownload";

    public void download(String url, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (target.getParentFile() != null)
                target.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "download " + url + ": " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
