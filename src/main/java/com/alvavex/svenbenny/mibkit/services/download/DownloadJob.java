package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.FutureTask;

/**
 * One file download in the service's pool; the pool's queue runs higher priorities first, then
 * higher orders.
 */
class DownloadJob extends FutureTask<Void> implements Comparable<DownloadJob>
{
    private final DownloadTask task;
    /**
     * Volatile because other threads change it while the pool's queue compares jobs.
     */
    private volatile int priority;
    private final int order;

    DownloadJob(DownloadTask task_, int priority_, int order_)
    {
        super(task_, null);
        task = task_;
        priority = priority_;
        order = order_;
    }

    public DownloadTask getTask()
    {
        return task;
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * A queued job is queued again so its new priority takes its place.
     */
    public void setPriority(int priority_)
    {
        // A PriorityBlockingQueue orders a job when it is inserted, so a queued job is taken out
        // before its priority changes; changed in place it would keep its old spot.
        boolean queued = task.service.pool.remove(this);
        priority = priority_;

        if (queued)
        {
            task.service.pool.execute(this);
        }
    }

    @Override
    public int compareTo(DownloadJob other)
    {
        // Arguments are reversed to put higher values first: priority 2 runs before 1, and at
        // equal priority order 5 before 3.
        return priority != other.priority ? Integer.compare(other.priority, priority) : Integer.compare(other.order, order);
    }
}
