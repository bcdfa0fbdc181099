package com.dalralor.mhsj;

import android.os.Handler;

/**
 * Contract that each platform SDK implements; SdkProxy builds the subclass named in the manifest
 * and routes every call through it. Results go back as Handler messages whose what is one of the k
 * message codes below and whose arg1 holds a result code.
 */
public abstract class Sdk {

    public static final int kCheckVersion = 10000;
    public static final int kInitFinished = 10001;
    public static final int kLoginComplete = 20000;

    /**
     * arg1 values for kCheckVersion messages. They share numbers with the login results, so what
     * tells them apart: arg1 0 means up to date under kCheckVersion but success under
     * kLoginComplete.
     */
    public static final int kVersionUpToDate = 0;
    public static final int kNewVersionAvailable = 1;

    /**
     * arg1 values for kLoginComplete, read by GameActivity's LocalHandler.
     */
    public static final int kLoginSucceed = 0;
    public static final int kLoginFailed = 1;
    public static final int kLoginCanceled = 2;

    // 初始化
    abstract public boolean init(Handler resultHandler);

    abstract public void onDestroy();

    // 平台id
    abstract public int getPlatformId();

    // 是否有自动更新支持
    abstract public boolean hasVersionUpdate();

    /**
     * Read by SdkProxy's default check when hasVersionUpdate is false; a GET on it must return the
     * three-part key=value form parsed there.
     */
    abstract public String getVersionUpdateUrl();

    abstract public void checkVersion(Handler resultHandler);

    ///////////////////////////////////////////////////////////////////

    abstract public void login(Handler resultHandler);

    abstract public String getResourceUrl();

    abstract public String getServerListUrl();

    ///////////////////////////////////////////////////////////////////

    // 支持充值
    abstract public void charge();

    // 是否有用户中心支持
    abstract public boolean hasUserCenter();

    // 显示用户中心
    abstract public void openUserCenter();

    ///////////////////////////////////////////////////////////////////

    // 是否有切换账号
    abstract public boolean canBackToLogin();

    // 预备重新登录前的处理
    abstract public void prepareForRelogin();

    /**
     * Optional hooks with empty bodies; a subclass overrides them only when its platform needs
     * them.
     */
    public void onLoginToGame(final int serverId, final String userName) {
    }

    public void onCreateRole() {
    }
}
