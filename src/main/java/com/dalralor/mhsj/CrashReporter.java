/*
 * Uploads each file in the crash folder under the resource directory as the body of its own POST,
 * and deletes a file once the server answers 200. sendReports builds one query per report from the
 * package, the version and the file name, and upload streams that file into the connection and
 * then reads the status code.
 */
package com.dalralor.mhsj;

import com.dalralor.utils.FileUtil;
import com.dalralor.utils.UnionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传资源目录下 crash 目录中保存的崩溃报告, 不要在 UI 线程中调用
 */
public class CrashReporter {
    private static final String CRASH_URL = "http://uapi.game.example/v2/crash/";

    /**
     * 服务器收下(返回200)的报告被删除, 没有发送成功的留到下次启动
     */
    public void sendReports(final String packageName, final String versionName) {
        // listFiles gives null when the folder does not exist or cannot be read, so a run with no
        // crash folder returns at once.
        File[] reports = new File(FileUtil.getResourceDir(), "crash").listFiles();
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            String url = CRASH_URL + "?package=" + UnionUtil.encodeParam(packageName)
                    + "&version=" + UnionUtil.encodeParam(versionName)
                    + "&file=" + UnionUtil.encodeParam(report.getName());
            // A failed upload leaves the file on disk for a later call; it is not retried within
            // this loop.
            if (upload(url, report)) {
                report.delete();
            }
        }
    }

    private boolean upload(final String url, final File report) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            InputStream is = new FileInputStream(report);
            OutputStream os = conn.getOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            } finally {
                is.close();
                os.close();
            }
            // The status is read after the body stream is closed, so the request has been sent
            // before it is checked; any answer other than 200, including an IOException, counts as
            // a failure.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
