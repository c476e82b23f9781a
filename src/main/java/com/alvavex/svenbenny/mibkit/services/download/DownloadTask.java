/*
 * Base for a download job run as a Runnable. It carries the URL, user agent, target directory and
 * cache directory, plus progress counters updated by subclasses. Equality and hashing use only
 * those four strings, so two tasks for the same URL, agent and directories compare equal whatever
 * their progress.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

abstract class DownloadTask implements Runnable
{
    protected final MIBDownloadService service;

    protected String url;
    protected String userAgent;
    protected String downloadDirectory;
    protected String cacheDirectory;

    /**
     * Both are volatile so a reader on another thread sees the latest values; -1 means not yet
     * known.
     */
    protected volatile long progress;
    protected volatile long totalSize;
    /**
     * Stays zero until a subclass records an update.
     */
    protected long lastProgressUpdate;

    protected DownloadTask(MIBDownloadService service_, String url_, String userAgent_, String downloadDirectory_, String cacheDirectory_)
    {
        service = service_;
        this.url = url_;
        this.userAgent = userAgent_;
        this.downloadDirectory = downloadDirectory_;
        this.cacheDirectory = cacheDirectory_;
        this.progress = -1;
        this.totalSize = -1;
        this.lastProgressUpdate = 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DownloadTask that = (DownloadTask) o;

        if (!cacheDirectory.equals(that.cacheDirectory))
            return false;
        if (!downloadDirectory.equals(that.downloadDirectory))
            return false;
        if (!url.equals(that.url))
            return false;
        if (!userAgent.equals(that.userAgent))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, using multiplier 31, so equal tasks
        // get equal hashes.
        int result = url.hashCode();
        result = 31 * result + userAgent.hashCode();
        result = 31 * result + downloadDirectory.hashCode();
        result = 31 * result + cacheDirectory.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "DownloadRunnable{" +
                "mUrl='" + url + '\'' +
                ", mUserAgent='" + userAgent + '\'' +
                ", mDownloadDirectory='" + downloadDirectory + '\'' +
                ", mCacheDirectory='" + cacheDirectory + '\'' +
                ", mProgress=" + progress +
                ", mTotalSize=" + totalSize +
                ", mLastProgressUpdate=" + lastProgressUpdate +
                '}';
    }

    public String getUrl()
    {
        return url;
    }

    protected boolean isNetworkError(IOException e_)
    {
        // isInstance also matches subclasses, so a ConnectException (a SocketException) counts as
        // a network error while a plain IOException does not.
        return SocketException.class.isInstance(e_) || UnknownHostException.class.isInstance(e_);
    }
}
