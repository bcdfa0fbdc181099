/*
 * Gives every test a new GameServer rooted in a temporary www folder and used as the proxy, and
 * reports a connected Wi-Fi network. serve writes the files the server hands out. requested and
 * dialogWith inspect what has happened, waitUntil runs the main looper until a condition holds,
 * and assertExits turns System.exit into an outcome a test can check.
 */
package com.dalralor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalralor.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game server stand-in, the network and the waits that the tests share. */
public abstract class AppTestBase {
    protected static final String HOST = "http://update.game.example/mhsj/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected GameServer server;

    /**
     * Like Runnable but allowed to throw, so bodies passed to assertExits can call helpers that
     * throw checked exceptions.
     */
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Thrown from checkExit in place of exiting; as a SecurityException it propagates out of
     * System.exit to whoever called it.
     */
    private static class ExitCalled extends SecurityException {
        ExitCalled() {
            super("System.exit");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new GameServer(temp.newFolder("www"));
        server.useAsProxy();
        // These folders are made inside the www folder the server was given, at the paths of the
        // app's statistics, order and crash requests.
        for (String endpoint : new String[] {"v2/statistics", "v2/order", "v2/crash"}) {
            new File(temp.getRoot(), "www/" + endpoint).mkdirs();
        }
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File serve(String path, byte[] content) throws Exception {
        // Paths are relative to www, so serve("mhsj/res.txt", ...) writes www/mhsj/res.txt; a file
        // may be rewritten between launches to change what later requests receive.
        File file = new File(temp.getRoot(), "www/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected File serve(String path, String content) throws Exception {
        return serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** type -1: no connected network. */
    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the no-network case is set up.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15-second limit is wall-clock time, while each pass moves the looper's clock ahead
        // 50 ms, so delayed UI work runs faster than real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** A zip of folders (names ending in /) and text files, given as name, content pairs. */
    protected static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in pairs of name and content: zip("res/", "", "res/ui.txt", "ui") makes
            // one folder entry and one file holding ui; an odd count throws when the missing
            // content is read.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    protected static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as a positive number, and %032x pads it back
        // to 32 hex digits, so leading zero bytes are kept, as in FileUtil.md5DigestOf.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Whether one request so far holds all the fragments. */
    protected boolean requested(String... fragments) {
        for (String request : server.requests()) {
            boolean all = true;
            for (String fragment : fragments) {
                // All the fragments must occur in the same recorded request; fragments spread over
                // several requests do not match.
                all &= request.contains(fragment);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The showing dialog with this message, or null. */
    protected static AlertDialog dialogWith(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The message must match exactly, and String.valueOf turns a missing message into the
            // text null.
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected static AlertDialog awaitDialog(String message) throws InterruptedException {
        waitUntil(message, () -> dialogWith(message) != null);
        return dialogWith(message);
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as a dismissal or the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and checks that it ends in System.exit. */
    protected static void assertExits(Action action) throws Exception {
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which catch (Exception) does not catch, so a body
            // that returns normally fails the test.
            fail("System.exit was not called");
        } catch (Exception e) {
            Throwable cause = e;
            // The ExitCalled may arrive wrapped in other exceptions, so the cause chain is
            // searched.
            while (cause != null && !(cause instanceof ExitCalled)) {
                cause = cause.getCause();
            }
            assertTrue("System.exit expected, got " + e, cause != null);
        } finally {
            System.setSecurityManager(old);
        }
    }
}
