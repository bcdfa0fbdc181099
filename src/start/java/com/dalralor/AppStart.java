/*
 * start writes a version file, a resource file and a small resource zip into a temporary folder
 * for GameServer, reports Wi-Fi as connected, and opens the launcher activity. It then loops for
 * up to a minute, advancing the main looper, following each activity that is started, accepting
 * the download prompt and typing an account into the sign-in field. It stops once the game cover
 * is hidden and a uid is set. show remembers the last toast and dialog lines so each prints once,
 * and attaches a single text watcher to each loading view.
 */
package com.dalralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.mhsj.GameInfo;
import com.dalralor.mhsj.lib.R;
import com.dalralor.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric (its host here) from the manifest's launcher, against
 * the game server stand-in, tapping as a new player would, and prints each screen as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The app downloads the APK and resource zip from URLs built on HOST, so the files serverFiles
     * writes under mhsj/ must sit at the matching paths.
     */
    private static final String HOST = "http://update.game.example/mhsj/";
    private static final String ACCOUNT = "player1";
    /**
     * The toast and dialog lines found on the last pass, each ending in a newline; show compares
     * against them to skip repeats.
     */
    private String shown = "";
    /**
     * The loading view that already has a watcher; a new watcher is attached only when a different
     * view instance appears, as after a new activity opens.
     */
    private TextView watched;

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(serverFiles());
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network is needed; with none, the launcher shows the network error dialog
        // instead of checking versions.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the main looper's clock ahead 50 ms and runs what falls due, and the
            // short sleep gives background threads such as downloads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            show(screen);
            // getNextStartedActivity consumes the intent, so each started activity is built only
            // once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            }
            AlertDialog dialog = latestDialog();
            // The download prompt is recognised by the 60M in its message; other dialogs without a
            // text field are only printed.
            if (dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains("60M")) {
                System.out.println("[tap] " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog != null && shadowOf(dialog).getView() instanceof EditText) {
                System.out.println("[type] " + ACCOUNT + ", [tap] " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((EditText) shadowOf(dialog).getView()).setText(ACCOUNT);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            View cover = screen.findViewById(R.id.imageview_game);
            // Both a hidden cover and a non-empty uid are required, so a cover hidden for any
            // other reason does not end the run.
            if (cover != null && cover.getVisibility() == View.GONE && !GameInfo.getUid().isEmpty()) {
                System.out.println("[game] signed in as " + GameInfo.getUid() + ", cover hidden");
                server.stop();
                return;
            }
        }
        server.stop();
        throw new AssertionError("the game screen was not signed in within a minute");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is taken from the intent's component name, so the launch intent and every
        // started intent must name an explicit component.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[screen] " + screen.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed dialog stays the latest one and would
        // otherwise be handled again.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Prints what changed on the screen: toast and dialog; the loading text as it is set. */
    private void show(Activity screen) {
        StringBuilder now = new StringBuilder();
        if (ShadowToast.getLatestToast() != null) {
            now.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = latestDialog();
        if (dialog != null) {
            CharSequence title = shadowOf(dialog).getTitle();
            CharSequence message = shadowOf(dialog).getMessage();
            now.append("[dialog] ").append(title == null || title.length() == 0 ? "" : title + " ")
                    .append(message == null ? "" : message).append('\n');
        }
        for (String line : now.toString().split("\n")) {
            // A line prints only if it was missing on the previous pass, so a dialog that stays
            // open prints once and prints again only if it closes and reopens.
            if (!line.isEmpty() && !shown.contains(line + "\n")) {
                System.out.println(line);
            }
        }
        shown = now.toString();
        TextView loading = screen.findViewById(R.id.textview_loading_content);
        if (loading != null && loading != watched) {
            watched = loading;
            ProgressBar bar = screen.findViewById(R.id.update_progress_bar);
            loading.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    // Prints on every change to the loading text, with the progress bar's value at
                    // that moment.
                    System.out.println("[loading] " + text + " (" + bar.getProgress() + "%)");
                }
            });
        }
    }

    /** The game's servers: an up-to-date version, the resource info, a small resource package. */
    private static File serverFiles() throws Exception {
        File www = Files.createTempDirectory("game-servers").toFile();
        // One folder entry and one text file; its MD5 goes into res.txt so the app's check of the
        // downloaded zip passes.
        byte[] resources = AppTestBase.zip("res/", "", "res/config.txt", "server=1\n");
        String md5 = AppTestBase.md5(resources);
        write(www, "mhsj/mhsj_res.zip", resources);
        // version=1 matches the installed version, so no update is offered, although an apk URL
        // and an md5 are still given.
        write(www, "mhsj/version.txt", "version=1&url=" + HOST + "mhsj.apk&md5=none");
        write(www, "mhsj/res.txt", "assets_url=" + HOST + "mhsj_res.zip&assets_md5=" + md5 + "&meta=" + HOST + "meta.xml");
        for (String endpoint : new String[] {"v2/statistics", "v2/order", "v2/crash"}) {
            new File(www, endpoint).mkdirs();
        }
        return www;
    }

    private static void write(File www, String path, Object content) throws Exception {
        File file = new File(www, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                : content.toString().getBytes(StandardCharsets.UTF_8));
    }
}
