package com.alvavex.svenbenny.mibkit.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's thread pools; subclasses hook beforeExecute and afterExecute.
 */
public class BaseThreadPool extends ThreadPoolExecutor
{
    public BaseThreadPool(int corePoolSize_, int maximumPoolSize_, long keepAliveTime_, TimeUnit unit_, BlockingQueue<Runnable> workQueue_)
    {
        super(corePoolSize_, maximumPoolSize_, keepAliveTime_, unit_, workQueue_);
    }
}
