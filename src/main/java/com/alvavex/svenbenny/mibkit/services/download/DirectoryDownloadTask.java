package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;

/**
 * Downloads one file of an issue from the folder on the server into the same path under
 * the download folder; getUrl() is the issue URL.
 */
class DirectoryDownloadTask extends DownloadTask
{
    final MIBDownloadService.DownloadCallback callback;
    private final String fileName;

    DirectoryDownloadTask(MIBDownloadService service_, String url_, String userAgent_, String downloadDirectory_, String cacheDirectory_, String fileName_, MIBDownloadService.DownloadCallback callback_)
    {
        super(service_, url_, userAgent_, downloadDirectory_, cacheDirectory_);
        fileName = fileName_;
        callback = callback_;
    }

    public String getFileName()
    {
        return fileName;
    }

    @Override
    public void run()
    {
        SingleFileDownloadTask.fetch(this, MIBDownloadService.getFolderUrl(url) + fileName, new File(downloadDirectory, fileName), callback);
    }
}
