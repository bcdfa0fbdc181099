/*
 * Singleton facade over the platform Sdk chosen at run time. init reads a class name from the
 * manifest meta-data key sdk_interface_class, builds that class by reflection and calls its init;
 * after that each method forwards to the instance, posting UI-facing calls to GameActivity's
 * handler and delaying login by a second. When the SDK has no update flow of its own, a default
 * check does an HTTP GET on its update URL, compares the result with the installed version code,
 * asks the user, then downloads the APK in the background and installs it only if its MD5 matches
 * the expected checksum. Version results reach the caller's handler as kCheckVersion messages.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;

public class SdkProxy {

    private Sdk mImpl;

    /**
     * Null until init runs; every instance method also needs mImpl, which a successful initWith
     * sets.
     */
    private static SdkProxy sInstance;

    public static SdkProxy getInstance() {
        return sInstance;
    }

    public int getPlatformId() {
        return mImpl.getPlatformId();
    }

    /**
     * Needs GameInfo's current activity to be set already, because the manifest is read through
     * it.
     */
    static public void init(Handler resultHandler) {
        ApplicationInfo ai = null;
        try {
            ai = GameInfo.getCurrentActivity().getPackageManager()
                    .getApplicationInfo(GameInfo.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the application info no SDK class can be found, so the process ends with
            // status 1.
            System.exit(1);
        }

        // The named class must extend Sdk and have a public no-argument constructor.
        final String impl = ai.metaData.getString("sdk_interface_class");
        sInstance = new SdkProxy();
        sInstance.initWith(impl, resultHandler);
    }

    public boolean initWith(final String impl, Handler resultHandler) {
        Class<?> clss;
        boolean ok = false;
        // Any failure here, such as an unknown class, no public constructor, a class that is not
        // an Sdk or an exception from init, is printed and the method returns false.
        try {
            clss = Class.forName(impl);
            Constructor<?> ctor = clss.getConstructor();
            mImpl = (Sdk) ctor.newInstance();
            ok = mImpl.init(resultHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    public void onDestroy() {
        mImpl.onDestroy();
    }

    public void checkVersion(final Handler resultHandler) {
        // An SDK with its own update flow runs the check itself; otherwise the default check runs
        // against the SDK's update URL.
        if (mImpl.hasVersionUpdate()) {
            mImpl.checkVersion(resultHandler);
        } else {
            defaultCheckVersion(mImpl.getVersionUpdateUrl(), resultHandler);
        }
    }

    public void login(final Handler resultHandler) {
        Log.d("mhsj", "call login");
        // Runs one second later on resultHandler's thread, so the SDK login happens there and not
        // on the caller's thread.
        resultHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mImpl.login(resultHandler);
            }
        }, 1000);
    }

    public void charge() {
        // charge, openUserCenter and prepareForRelogin post to GameActivity's handler, so the SDK
        // runs them on the main thread whatever thread called them.
        GameActivity.theActivity().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mImpl.charge();
            }
        });
    }

    public boolean hasUserCenter() {
        return mImpl.hasUserCenter();
    }

    public void openUserCenter() {
        // Does nothing when the SDK reports no user center.
        if (mImpl.hasUserCenter()) {
            GameActivity.theActivity().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mImpl.openUserCenter();
                }
            });
        }
    }

    public String getResourceUrl() {
        return mImpl.getResourceUrl();
    }

    public boolean canBackToLogin() {
        return mImpl.canBackToLogin();
    }

    public void prepareForRelogin() {
        GameActivity.theActivity().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mImpl.prepareForRelogin();
            }
        });
    }

    public String getServerListUrl() {
        return mImpl.getServerListUrl();
    }

    public void onLoginToGame(int serverId, String userName) {
        mImpl.onLoginToGame(serverId, userName);
    }

    public void onCreateRole() {
        mImpl.onCreateRole();
    }

    private void defaultCheckVersion(String url, final Handler handler) {
        NetUtil.asyncHttpGet(url, new NetUtil.HttpGetResultListener() {

            @Override
            public void onResult(String result) {
                Message msg = handler.obtainMessage();
                msg.what = Sdk.kCheckVersion;
                // A null result, fewer than three parts, a malformed part, a version not above the
                // installed one or a checksum that is not a plain file name each end in
                // kVersionUpToDate; only a newer version with a usable checksum reaches
                // downloadApk.
                if (result == null) {
                    msg.arg1 = Sdk.kVersionUpToDate;
                    handler.sendMessage(msg);
                } else {
                    // Parts are read by position as version, URL and checksum, and their keys are
                    // ignored: v=12&u=X&m=ab12 offers an update when version 11 is installed but
                    // reports up to date when 12 is.
                    String[] splits = result.split("&");
                    if (splits.length < 3) {
                        msg.arg1 = Sdk.kVersionUpToDate;
                        handler.sendMessage(msg);
                        return;
                    } else {
                        try {
                            // A split limit of 2 keeps any further '=' inside the value, so a part
                            // u=X?a=b yields X?a=b.
                            int version = Integer.parseInt(splits[0].split("=", 2)[1]);

                            if (version <= GameInfo.getVersionCode()) {
                                msg.arg1 = Sdk.kVersionUpToDate;
                                handler.sendMessage(msg);
                            } else {
                                final String updateUrl = splits[1].split("=", 2)[1];
                                // trim drops whitespace such as a trailing newline from the
                                // response.
                                final String cksum = splits[2].split("=", 2)[1].trim();
                                // The checksum becomes the download's file name, so it has to be a
                                // single plain name.
                                if (!isPlainFileName(cksum)) {
                                    msg.arg1 = Sdk.kVersionUpToDate;
                                    handler.sendMessage(msg);
                                    return;
                                }
                                downloadApk(updateUrl, cksum, handler);
                            }
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            // a part without '=' or a version that is no number: no update to offer
                            msg.arg1 = Sdk.kVersionUpToDate;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * True only for a non-empty single path component: ab12 passes, while ../ab12 or a/b fails
     * because File.getName returns only the last part, and . and .. are rejected explicitly.
     */
    private static boolean isPlainFileName(final String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Asks the user first: confirming starts the download, while declining sends
     * kNewVersionAvailable and nothing is downloaded.
     */
    private void downloadApk(final String url, final String md5, final Handler handler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(GameInfo.getCurrentActivity());
        AlertDialog.OnClickListener confirmListener = new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDownloadApk(url, md5, handler);
            }
        };

        AlertDialog.OnClickListener cancelListener = new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = handler.obtainMessage();
                msg.what = Sdk.kCheckVersion;
                msg.arg1 = Sdk.kNewVersionAvailable;
                handler.sendMessage(msg);
            }
        };

        builder.setTitle(R.string.new_version_title)
                .setMessage(R.string.new_version_msg)
                .setPositiveButton(R.string.confirm, confirmListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .show();
    }

    /**
     * The prompt's confirm button and the checksum-mismatch retry both start a new task here.
     */
    protected void doDownloadApk(String url, String md5, Handler handler) {
        new AsyncDownloadApkTask(url, md5, handler).execute();
    }

    /**
     * Progress arrives as pairs of longs from the download listener, and the result is one of the
     * three k codes below.
     */
    private class AsyncDownloadApkTask extends AsyncTask<Object, Long, Integer> {
        private final static int kOk = 0;
        private final static int kFailed = 1;
        private final static int kFatalError = 2;
        private String mURL;
        private String mCksum;
        private Handler mHandler;
        private ProgressDialog mProgressDialog;

        public AsyncDownloadApkTask(String url, String cksum, Handler handler) {
            mURL = url;
            mCksum = cksum;
            mHandler = handler;
        }

        /**
         * Runs on the UI thread before the download; the dialog cannot be cancelled, so it stays
         * up until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(GameInfo.getCurrentActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.update_apk);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Object... args) {
            URL u;
            try {
                u = new URL(mURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return kFatalError;
            }

            // The file is named after the expected checksum inside the resource directory, and
            // onPostExecute rebuilds the same path to verify it.
            File toFile = new File(FileUtil.getResourceDir() + "/" + mCksum);
            Boolean result = NetUtil.httpDownload(u, toFile, new NetUtil.HttpDownloadProgressListener() {

                @Override
                public void onProgressUpdate(long t, long a) {
                    publishProgress(t, a);
                }
            });
            // A malformed URL returns kFatalError; a failed download returns kFailed and still
            // goes through the checksum check in onPostExecute.
            return result ? kOk : kFailed;
        }

        protected void onProgressUpdate(Long... values) {
            // Percentage of the first value over the second, multiplied before the integer
            // division: 512 and 2048 give 25, and 1 and 3 give 33.
            int progress = (int) (100 * values[0] / values[1]);
            mProgressDialog.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            // A fatal error offers only one choice, which finishes the activity and exits with
            // status 1.
            if (result == kFatalError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameInfo.getCurrentActivity());
                AlertDialog.OnClickListener confirmListener = new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GameInfo.getCurrentActivity().finish();
                        System.exit(1);
                    }
                };

                builder.setMessage(R.string.download_fatal_error)
                        .setPositiveButton(R.string.confirm, confirmListener)
                        .show();
            } else {
                String filePath = FileUtil.getResourceDir() + "/" + mCksum;
                final String actualCksum = FileUtil.md5DigestOf(filePath, null);
                // A mismatch, which can also follow a failed download, offers a retry of the same
                // URL or else reports kNewVersionAvailable.
                if (!actualCksum.equals(mCksum)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameInfo.getCurrentActivity());
                    AlertDialog.OnClickListener confirmListener = new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDownloadApk(mURL, mCksum, mHandler);
                        }
                    };

                    AlertDialog.OnClickListener cancelListener = new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = Sdk.kCheckVersion;
                            msg.arg1 = Sdk.kNewVersionAvailable;
                            mHandler.sendMessage(msg);
                        }
                    };

                    builder.setMessage(R.string.notify_download_error)
                            .setPositiveButton(R.string.confirm, confirmListener)
                            .setNegativeButton(R.string.cancel, cancelListener)
                            .show();
                } else {
                    // On a match the APK install is started, then the activity finishes and the
                    // process exits.
                    FileUtil.installApk(filePath);
                    GameInfo.getCurrentActivity().finish();
                    System.exit(0);
                }
            }
        }
    }
}
