/*
 * Tests FileUtil and NetUtil under Robolectric: the MD5 digest of a file, unzipping a stream into
 * a folder, HTTP download into a file, and sorting the active network into a status code. The
 * three I/O calls take the progress method as their callback, and it overwrites the shared last
 * array, so each test checks only the final (current, total) pair. The temp folder, serve, HOST,
 * zip and setNetwork are inherited from AppTestBase.
 */
package com.dalralor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.dalralor.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest extends AppTestBase {
    /**
     * Holds current and total from the most recent progress callback. Each call replaces both, so
     * earlier reports are lost.
     */
    private final long[] last = new long[2];

    private void progress(long current, long total) {
        last[0] = current;
        last[1] = total;
    }

    @Test
    public void md5OfKnownBytesAndEmptyWhenUnreadable() throws Exception {
        File file = temp.newFile("abc");
        Files.write(file.toPath(), "abc".getBytes());
        // The expected value is the lowercase hex MD5 of the three bytes "abc". The final progress
        // report is [3, 3], meaning all 3 bytes of a 3-byte file were read.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.md5DigestOf(file.getPath(), this::progress));
        assertEquals("[3, 3]", Arrays.toString(last));
        // A file that cannot be read gives an empty string, not an exception. It does so here with
        // a null callback.
        assertEquals("", FileUtil.md5DigestOf(new File(temp.getRoot(), "missing").getPath(), null));
    }

    @Test
    public void unzipWritesFoldersAndFilesAndFailsOnABrokenStream() throws Exception {
        StringBuilder data = new StringBuilder();
        // Appends 3000 numbers of one to three digits, for example 0, 919, 838, so the entry is
        // several kilobytes long and not a single repeated byte.
        for (int i = 0; i < 3000; i++) {
            data.append(i * 7919 % 1000);
        }
        // The trailing slash makes "empty/" a directory entry, so unzip must create a folder for
        // it rather than a file.
        byte[] zip = zip("empty/", "", "data/a.txt", data.toString());
        File dir = temp.newFolder("out");
        assertTrue(FileUtil.unzipStreamTo(new ByteArrayInputStream(zip), dir.getPath(), this::progress));
        assertTrue(new File(dir, "empty").isDirectory());
        assertEquals(data.toString(), new String(Files.readAllBytes(new File(dir, "data/a.txt").toPath())));
        // The progress total is the length of the compressed stream, not the size of what was
        // extracted. The last current only has to pass half of that length.
        assertEquals(zip.length, last[1]);
        assertTrue(last[0] > zip.length / 2);

        // Cutting the archive in half truncates it partway through. The call must report this by
        // returning false rather than by throwing.
        byte[] broken = Arrays.copyOf(zip, zip.length / 2);
        assertFalse(FileUtil.unzipStreamTo(new ByteArrayInputStream(broken), temp.newFolder("broken").getPath(), this::progress));
    }

    @Test
    public void downloadReportsProgressAndFailsOnMissingFile() throws Exception {
        // A buffer of 200 * 1024 = 204800 zero bytes.
        byte[] content = new byte[200 * 1024];
        serve("mhsj/big.bin", content);
        // The folders new/dir do not exist yet, so the download has to create them before it can
        // write the file.
        File to = new File(temp.getRoot(), "new/dir/big.bin");
        assertTrue(NetUtil.httpDownload(new URL(HOST + "big.bin"), to, this::progress));
        assertEquals(content.length, to.length());
        assertEquals("[204800, 204800]", Arrays.toString(last));
        // A path the test server does not serve makes the download return false.
        assertFalse(NetUtil.httpDownload(new URL(HOST + "none.bin"), new File(temp.getRoot(), "none"), this::progress));
    }

    @Test
    public void networkStatusTellsNoneWifiAndOther() {
        int[] statuses = new int[3];
        // Here -1 asks setNetwork for no active network. The expected statuses are 0 for none, 1
        // for Wi-Fi and 2 for mobile.
        int[] types = {-1, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        for (int i = 0; i < types.length; i++) {
            setNetwork(types[i]);
            statuses[i] = NetUtil.getNetworkStatus(RuntimeEnvironment.getApplication());
        }
        assertEquals("[0, 1, 2]", Arrays.toString(statuses));
    }
}
