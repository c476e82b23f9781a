/*
 * Walks the folders under a base path in the background and clears download markers. Only
 * subfolders that contain an issue.xml file count as issues; for each of these, every folder
 * inside its verticals folder has its .downloaded file deleted. A missing base folder or verticals
 * folder is skipped without error.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DownloadCleanupTask extends AsyncTask<Void, Void, Void> {

    private String path;

    public DownloadCleanupTask(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return this.processIssues(params);
    }

    protected Void processIssues(Void... params) {
        // Null when the path is missing, is not a directory, or cannot be listed.
        File[] issueDirs = listIssueDirectories();
        if (issueDirs != null) {
            for (File issueDir : issueDirs) {
                removeDownloadMarkers(issueDir);
            }
        }
        
        return null;
    }

    private File[] listIssueDirectories() {
        File baseDirectory = new File(path);
        
        if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
            return null;
        }

        File[] issueDirs = baseDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Plain files and entries that have vanished since listing are skipped.
                if (!pathname.exists() || !pathname.isDirectory()) {
                    return false;
                }

                // A subfolder without an issue.xml file is not treated as an issue and is left
                // alone.
                File issueMetadataFile = new File(pathname.getPath() + File.separator + "issue.xml");
                return issueMetadataFile.exists();
            }
        });
        
        return issueDirs;
    }

    protected void removeDownloadMarkers(File issueDir) {
        File verticalsDir = new File(issueDir, "verticals");

        // listFiles returns null when the verticals folder does not exist, and the null check
        // below skips that issue.
        File[] verticalDirs = verticalsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        
        if (verticalDirs != null) {
            for (File verticalDir : verticalDirs) {
                try {
                    // forceDelete throws when the marker is missing or cannot be removed; catching
                    // each failure here lets the loop go on to the remaining verticals.
                    FileUtils.forceDelete(new File(verticalDir, ".downloaded"));
                } catch (IOException e) {
                    // no biggie
                }
            }
        }
    }
}
