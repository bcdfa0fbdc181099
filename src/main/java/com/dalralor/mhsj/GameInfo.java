/*
 * Holds process-wide static game state: the logged-in uid, the selected server id and the current
 * activity, plus version lookups through that activity's package info. setUid also tells the SDK
 * that the player entered the game, pairing the uid with whatever server id is stored at that
 * moment, so setServerId has to come first.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GameInfo {

    // 用户id
    private static String mUid = "";
    private static int mServerId = 0;
    /**
     * Must be set, as GameActivity.onCreate does, before the version and package getters or
     * SdkProxy's dialogs use it.
     */
    private static Activity mCurrentActivity = null;

    static void setUid(final String uid) {
        mUid = uid;
        // Uses the stored server id: setServerId(3) followed by setUid reports server 3, while
        // calling setUid first reports the earlier id.
        SdkProxy.getInstance().onLoginToGame(mServerId, mUid);
    }

    static void setServerId(final int id) {
        mServerId = id;
    }

    static void setCurrentActivity(final Activity gameActivity) {
        mCurrentActivity = gameActivity;
    }

    static public String getUid() {
        return mUid;
    }

    static public int GetServerId() {
        return mServerId;
    }

    static public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    static public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager pm = mCurrentActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mCurrentActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    static public String getPackageName() {
        return mCurrentActivity.getPackageName();
    }
    
    static public String getVersionName() {
        StringBuilder versionInfo = new StringBuilder();
        try {
            PackageManager pm = mCurrentActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mCurrentActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionInfo.append(pi.versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionInfo.toString();
    }
}
