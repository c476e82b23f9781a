package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * What the app needs once per start: the image loader, and a cleanup of the issues folder.
 */
public class StartupHelper {

    public static void init(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The isInited guard makes this run once per process, so later calls skip both the loader
        // setup and the cleanup.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            new DownloadCleanupTask(ProductInfo.getIssuesPath(context)).execute();
        }
    }
}
