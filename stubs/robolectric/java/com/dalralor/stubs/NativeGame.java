/*
 * Stand-in for the game's native library (libgame.so, the cocos2d-x game itself, which is not
 * part of this project): a Robolectric shadow of JniHelp's native methods. It keeps what the
 * Java side tells it, reports the resource package's progress as the game does, and enters the
 * game with the account of a successful sign-in.
 */
package com.dalralor.stubs;

import com.dalralor.mhsj.JniHelp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(JniHelp.class)
public class NativeGame {
    public static volatile String resourcePath;
    public static volatile String serverListUrl;
    /** Play states handed back by JniHelp.playRecord, as "state:id". */
    public static final List<String> playStates = new ArrayList<String>();

    @Resetter
    public static void reset() {
        resourcePath = null;
        serverListUrl = null;
        synchronized (playStates) {
            playStates.clear();
        }
    }

    @Implementation
    protected static void nativeSetExternalResourcePath(String path) {
        resourcePath = path;
    }

    @Implementation
    protected static void nativeSetServerListURL(String url) {
        serverListUrl = url;
    }

    /** Builds the package (1000-1002) or updates it from meta.xml (1010-1013), then 1030. */
    @Implementation
    protected static void nativeInitPackage(boolean incremental) {
        if (incremental) {
            JniHelp.notifyPackageProgress(1010, 0, 0);
            JniHelp.notifyPackageProgress(1011, 1, 1);
            JniHelp.notifyPackageProgress(1012, (int) new File(resourcePath, "meta.xml").length(), 0);
            JniHelp.notifyPackageProgress(1013, 0, 0);
        } else {
            JniHelp.notifyPackageProgress(1000, 0, 0);
            JniHelp.notifyPackageProgress(1001, 1, 1);
            JniHelp.notifyPackageProgress(1002, 0, 0);
        }
        JniHelp.notifyPackageProgress(1030, 0, 0);
    }

    @Implementation
    protected static void nativeOnPlayStateChanged(int state, int id) {
        synchronized (playStates) {
            playStates.add(state + ":" + id);
        }
    }

    @Implementation
    protected static void nativeLoginSucceed1(int serverId, String username) {
        JniHelp.setAccount(username);
    }
}
