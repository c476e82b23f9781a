/*
 * Checks that DownloadCleanupTask.processIssues deletes the .downloaded markers under issue
 * folders, meaning folders that hold an issue.xml, and leaves other folders alone; a root that
 * does not exist is also processed.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadCleanupTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates verticals/<vertical>/.downloaded under an issue folder, making any missing parent
     * folders first, and returns the marker file.
     */
    private File marker(File issue, String vertical) throws IOException {
        File dir = new File(issue, "verticals/" + vertical);
        dir.mkdirs();
        File marker = new File(dir, ".downloaded");
        marker.createNewFile();
        return marker;
    }

    @Test
    public void removesMarkersOfIssueFoldersOnly() throws IOException {
        File root = tmp.getRoot();
        File[] markers = new File[2];
        for (int i = 0; i < 2; i++) {
            File issue = new File(root, "issue" + i);
            issue.mkdirs();
            new File(issue, "issue.xml").createNewFile();
            markers[i] = marker(issue, "v" + i);
        }
        // This folder has no issue.xml, so its marker must survive.
        File other = marker(new File(root, "notAnIssue"), "v");

        new DownloadCleanupTask(root.getPath()).processIssues();

        assertFalse(markers[0].exists());
        assertFalse(markers[1].exists());
        assertTrue(other.exists());
        // A missing root must not make processIssues throw, since any exception fails the test.
        new DownloadCleanupTask(new File(root, "missing").getPath()).processIssues();
    }
}
