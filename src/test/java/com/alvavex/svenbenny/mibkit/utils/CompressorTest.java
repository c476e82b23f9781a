/*
 * Compresses a folder to a .mib archive with Compressor, unpacks it again with Decompressor, and
 * feeds a non-zip file to the decompressor. It checks each step through the CompressEvent and
 * DecompressEvent objects that both post on the default greenrobot EventBus. Because every event
 * is appended to one list, each step's events are looked up by their overall position.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.*;

import com.alvavex.svenbenny.mibkit.events.*;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CompressorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Events arrive on background threads, hence the synchronized list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Subscriber methods that greenrobot EventBus finds by the name onEvent and the event type
     * when register is called.
     */
    public void onEvent(CompressEvent e) {
        events.add(e);
    }

    public void onEvent(DecompressEvent e) {
        events.add(e);
    }

    /**
     * Waits up to 500 times 10 ms for at least count events and returns the count-th one, counting
     * from 1, cast to whatever type the caller expects. If the event never arrives, get throws
     * instead of returning null.
     */
    private <T> T event(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
        }
        return (T) events.get(count - 1);
    }

    @Test
    public void roundTripAndBrokenArchives() throws Exception {
        EventBus.getDefault().register(this);
        File issue = tmp.newFolder("1001");
        FileUtils.write(new File(issue, "verticals/a/vertical.xml"), "<vertical/>", "UTF-8");
        Compressor compressor = new Compressor(RuntimeEnvironment.getApplication());
        compressor.compress(issue.getPath());
        // Compression posts three events: start, progress and done. Waiting for the third makes
        // the first two readable.
        CompressEvent done = event(3);
        CompressEvent start = event(1);
        // One file gives one entry and a progress of 1.
        assertTrue(start.isStarted && start.mNumOfEntries == 1 && ((CompressEvent) event(2)).mProgress == 1);
        assertTrue(done.isDone && done.result && !compressor.isCompressing());
        // The archive is written next to the folder, as the folder path plus ".mib".
        assertEquals(issue + ".mib", done.mMIBPath);

        // The folder is deleted so that only decompression can bring the file back.
        Utils.deleteFile(issue);
        Decompressor decompressor = new Decompressor(RuntimeEnvironment.getApplication());
        decompressor.decompress(done.mMIBPath, null);
        // The fourth event overall is the decompression result.
        DecompressEvent unpacked = event(4);
        assertTrue(unpacked.isDone && unpacked.result && decompressor.isFinished());
        assertEquals(issue.getPath(), unpacked.mDecompressPath);
        assertEquals("<vertical/>", FileUtils.readFileToString(new File(issue, "verticals/a/vertical.xml"), "UTF-8"));

        // A file with non-zip content ends with a done event whose result is false, not with an
        // exception.
        FileUtils.write(tmp.newFile("broken.mib"), "not a zip", "UTF-8");
        decompressor.decompress(tmp.getRoot() + "/broken.mib", null);
        DecompressEvent broken = event(5);
        assertTrue(broken.isDone && !broken.result);
        EventBus.getDefault().unregister(this);
    }
}
