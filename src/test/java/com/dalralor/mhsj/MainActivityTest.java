/*
 * Drives the launcher screen through its start-up paths against files that GameServer serves. They
 * cover the splash and first statistics event, no network, crash upload on Wi-Fi only, the version
 * check and APK update, a first resource download and unpack, an incremental update through
 * meta.xml, and a resource package bundled in the APK. launch can seed the preferences with an
 * earlier download and its MD5 before setup, so a test starts as a first run or a returning one;
 * several tests launch more than once and change the served files in between.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.AppTestBase;
import com.dalralor.mhsj.lib.R;
import com.dalralor.stubs.NativeGame;
import com.dalralor.utils.FileUtil;
import com.dalralor.views.ImagesPlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    private static final String FETCH_FAILED = "亲，检测资源版本信息失败了，是否重试？点击 确认 进行重试。不更新到最新版本可能会造成程序不稳定。";
    private static final String START_DOWNLOAD = "需要下载约60M的资源包，点击确定开始下载。";
    /**
     * One folder and one small file; its MD5 is served in res.txt, so a download of it passes
     * verification.
     */
    private final byte[] resZip = zipOrFail();
    private MainActivity activity;

    /**
     * A field initialiser cannot throw a checked exception, so zip's Exception is rethrown as an
     * AssertionError.
     */
    private static byte[] zipOrFail() {
        try {
            return zip("res/", "", "res/ui.txt", "ui");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity launch(String downloadedMd5) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The preferences are written through controller.get() before setup, so onCreate already
        // sees DOWNLOADED and the stored ASSETS_MD5; null leaves a first run.
        if (downloadedMd5 != null) {
            controller.get().getPreferences(0).edit().putBoolean("DOWNLOADED", true)
                    .putString("ASSETS_MD5", downloadedMd5).commit();
        }
        activity = controller.setup().get();
        return activity;
    }

    private void serveResources(String zipPath) throws Exception {
        serve("mhsj/mhsj_res.zip", resZip);
        // The served MD5 is always that of resZip whatever zipPath names, so pointing zipPath at a
        // missing file tests only the download failure.
        serve("mhsj/res.txt", "assets_url=" + HOST + zipPath + "&assets_md5=" + md5(resZip)
                + "&meta=" + HOST + "meta.xml\n");
    }

    private String loadingText() {
        return ((TextView) activity.findViewById(R.id.textview_loading_content)).getText().toString();
    }

    private boolean gameStarted() {
        // peekNextStartedActivity leaves the intent in place, so waitUntil can repeat the check.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(GameActivity.class.getName());
    }

    @Test
    public void launchShowsSplashProgressReportsStartAndCreatesTheSdk() throws Exception {
        launch(null);
        TextView progressText = activity.findViewById(R.id.text_custom_progress);
        assertEquals(activity.getString(R.string.message_start), progressText.getText().toString());
        FrameLayout back = activity.findViewById(R.id.layout_back);
        assertTrue(back.getChildAt(0) instanceof ImagesPlayView);
        assertNotNull(activity.findViewById(R.id.imageview_splashview).getBackground());
        assertEquals(activity.getString(R.string.check_update), ShadowToast.getTextOfLatestToast());
        // Event 1 carries the package and version name that the SDK's init filled in.
        waitUntil("event 1", () -> requested("/v2/statistics/?event=1&", "&package=com.dalralor.mhsj_sywz&version=1.0"));
        waitUntil("the SDK's version check", () -> requested("GET http://update.game.example/mhsj/version.txt"));
    }

    @Test
    public void noNetworkOffersSettingsAndExit() throws Exception {
        setNetwork(-1);
        launch(null);
        // The positive button must open wireless settings; a second launch then checks that the
        // negative button exits.
        click(awaitDialog(activity.getString(R.string.network_error)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        launch(null);
        AlertDialog dialog = awaitDialog(activity.getString(R.string.network_error));
        assertExits(() -> click(dialog, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void wifiUploadsSavedCrashReportsAndMobileDoesNot() throws Exception {
        File crash = new File(FileUtil.getResourceDir(), "crash");
        crash.mkdirs();
        Files.write(new File(crash, "a.log").toPath(), "crash a".getBytes());
        Files.write(new File(crash, "b.log").toPath(), "crash b".getBytes());
        // On a mobile network the version check still runs, but no crash report is sent.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        launch(null);
        waitUntil("version check", () -> requested("version.txt"));
        assertFalse(requested("/v2/crash/"));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        launch(null);
        // On Wi-Fi each report is posted as its own request, named in the file parameter, and
        // deleted once accepted.
        waitUntil("reports deleted", () -> crash.list().length == 0);
        assertTrue(requested("POST http://uapi.game.example/v2/crash/?package=com.dalralor.mhsj_sywz&version=1.0&file=a.log"));
        assertTrue(server.bodies().contains("crash b"));
    }

    @Test
    public void upToDateOrMalformedVersionGoesOnToTheResourceCheck() throws Exception {
        // version=1 equals the installed version code, so no update dialog appears even though the
        // md5 matches nothing.
        serve("mhsj/version.txt", "version=1&url=" + HOST + "mhsj.apk&md5=abc");
        launch(null);
        waitUntil("resource check", () -> requested("res.txt"));
        assertNull(dialogWith(activity.getString(R.string.new_version_msg)));

        // A body without the expected fields is handled like an up-to-date one, and the resource
        // check follows.
        serve("mhsj/version.txt", "no update today");
        launch(null);
        waitUntil("second resource check", () -> count("res.txt") == 2);
    }

    @Test
    public void newerVersionDownloadsChecksAndOpensTheInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        serve("mhsj/mhsj.apk", apk);
        // The ?v=2 inside the url value checks that the value is kept whole even though it
        // contains '?' and '='.
        serve("mhsj/version.txt", "version=2&url=" + HOST + "mhsj.apk?v=2&md5=" + md5(apk));
        launch(null);
        AlertDialog update = awaitDialog(activity.getString(R.string.new_version_msg));
        // The body must end in System.exit; afterwards a progress dialog must have been shown and
        // an installer intent for the APK started.
        assertExits(() -> {
            click(update, DialogInterface.BUTTON_POSITIVE);
            waitUntil("installer", () -> false);
        });
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(requested("GET " + HOST + "mhsj.apk?v=2"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved in the resource folder under a name equal to its MD5.
        assertEquals(new File(FileUtil.getResourceDir(), md5(apk)).getPath(), install.getData().getPath());
    }

    @Test
    public void wrongApkMd5OffersARetryAndDecliningTheUpdateCloses() throws Exception {
        serve("mhsj/mhsj.apk", "apk bytes");
        // This MD5 cannot match the served bytes, so verification fails, the progress dialog
        // closes and the download-error dialog offers a retry.
        serve("mhsj/version.txt", "version=2&url=" + HOST + "mhsj.apk&md5=0123456789abcdef0123456789abcdef");
        launch(null);
        click(awaitDialog(activity.getString(R.string.new_version_msg)), DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = awaitDialog(activity.getString(R.string.notify_download_error));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        click(retry, DialogInterface.BUTTON_POSITIVE);
        waitUntil("second download", () -> count("mhsj.apk") == 2);

        launch(null);
        AlertDialog update = awaitDialog(activity.getString(R.string.new_version_msg));
        // Declining the update on a fresh launch must exit.
        assertExits(() -> click(update, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void firstStartDownloadsVerifiesUnpacksAndBuildsThePackage() throws Exception {
        serveResources("mhsj_res.zip?v=2&notes="); // a URL with '=' and an empty value
        launch(null);
        // The download starts only after the prompt is accepted.
        click(awaitDialog(START_DOWNLOAD), DialogInterface.BUTTON_POSITIVE);
        waitUntil("game activity", this::gameStarted);
        assertTrue(requested("GET " + HOST + "mhsj_res.zip?v=2"));
        String dir = FileUtil.getResourceDir();
        assertEquals("ui", new String(Files.readAllBytes(new File(dir, "res/ui.txt").toPath())));
        // The zip is removed after unpacking, so only its contents remain.
        assertFalse(new File(dir, "mhsj_res.zip").exists());
        assertEquals(dir, NativeGame.resourcePath);
        // The server list URL handed to the native game is built on the same host.
        assertEquals(HOST + "serverlist.xml", NativeGame.serverListUrl);
        // The last loading state is the package conversion step, with the bar at 100.
        assertEquals("正在转换资源包...", loadingText());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.update_progress_bar)).getProgress());
        // Event 3's extra must be all digits.
        waitUntil("events 2 and 3", () -> requested("?event=2&") && server.requests().stream()
                .anyMatch(r -> r.matches(".*\\?event=3&.*&extra=\\d+&.*")));
        // The saved MD5 lets a later launch recognise the resources as current.
        assertEquals(md5(resZip), activity.getPreferences(0).getString("ASSETS_MD5", ""));
    }

    @Test
    public void failedFetchDownloadAndMd5EachShowTheirDialog() throws Exception {
        // With no res.txt served, the resource info cannot be fetched.
        launch(null);
        awaitDialog(FETCH_FAILED);

        serveResources("missing.zip");
        launch(null);
        click(awaitDialog(START_DOWNLOAD), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(activity.getString(R.string.notify_download_error));

        // assets_md5=00 cannot match, so the download succeeds and verification fails.
        serve("mhsj/res.txt", "assets_url=" + HOST + "mhsj_res.zip&assets_md5=00&meta=" + HOST + "meta.xml");
        launch(null);
        click(awaitDialog(START_DOWNLOAD), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(activity.getString(R.string.verify_failed));
    }

    @Test
    public void changedResourcesUpdateIncrementallyFromMetaXml() throws Exception {
        serveResources("mhsj_res.zip");
        serve("mhsj/meta.xml", "<meta/>");
        // A stored MD5 that differs from the served one sends a returning install down the
        // incremental path through meta.xml.
        launch("old");
        waitUntil("game activity", this::gameStarted);
        File dir = new File(FileUtil.getResourceDir());
        assertEquals("<meta/>", new String(Files.readAllBytes(new File(dir, "meta.xml").toPath())));
        // No meta.xml.tmp may be left beside the saved meta.xml.
        assertFalse(new File(dir, "meta.xml.tmp").exists());
        // The served meta.xml lists no entries, so nothing is downloaded and the total is 0KB.
        assertEquals("更新资源完成，共下载 0KB", loadingText());
        String saved = activity.getPreferences(0).getString("ASSETS_MD5", "");
        assertEquals(md5(resZip), saved);

        // With the saved MD5 now matching, the second launch reaches the game without fetching
        // meta.xml again, so the count stays at 1.
        launch(saved);
        waitUntil("game activity again", this::gameStarted);
        assertEquals(1, count("meta.xml"));
    }

    @Test
    public void bundledPackageChecksSpaceUnpacksThenChecksVersion() throws Exception {
        File bundle = temp.newFile("bundle.apk");
        // The bundle is a zip with assets/ entries, which addAssetPath exposes as the activity's
        // assets: the resource zip and a file holding its MD5.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bundle.toPath()))) {
            out.putNextEntry(new ZipEntry("assets/mhsj_res.zip"));
            out.write(resZip);
            out.putNextEntry(new ZipEntry("assets/mhsj_res.md5"));
            out.write(md5(resZip).getBytes());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().getAssets().addAssetPath(bundle.getPath());
        activity = controller.setup().get();
        // With no StatFs figures registered, the space check fails and the no-space dialog
        // appears.
        awaitDialog(activity.getString(R.string.no_space_notify));

        // Registers enough available blocks for the space check to pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        serveResources("mhsj_res.zip");
        launch(null);
        // The bundled zip is unpacked before the version check runs.
        waitUntil("version check after unpacking", () -> requested("version.txt"));
        assertEquals("ui", new String(Files.readAllBytes(new File(FileUtil.getResourceDir(), "res/ui.txt").toPath())));
        waitUntil("game activity", this::gameStarted);
        // The zip is never downloaded, because the bundled copy was used.
        assertEquals(0, count("mhsj_res.zip"));
    }

    private long count(String fragment) {
        // Counts the recorded requests that contain the fragment, to tell whether a file was
        // fetched again.
        return server.requests().stream().filter(r -> r.contains(fragment)).count();
    }
}
