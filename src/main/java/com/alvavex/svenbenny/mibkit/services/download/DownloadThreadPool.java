/*
 * Runs DownloadJob objects for the download service and keeps track of the jobs currently
 * executing. beforeExecute adds each job to activeTasks. afterExecute removes it, inspects the
 * job's outcome, reports cancellations to the service, and stops the service once it has no active
 * downloads. The finders search running jobs first and then the waiting queue, so callers can
 * locate an existing download by its target. An optional IdleListener is told when both the queue
 * and activeTasks are empty.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.alvavex.svenbenny.mibkit.utils.BaseThreadPool;
import com.alvavex.svenbenny.mibkit.utils.Logger;

class DownloadThreadPool extends BaseThreadPool
{
    private final MIBDownloadService service;
    /**
     * A concurrent queue, because worker threads add and remove jobs while other threads iterate
     * it in the finders.
     */
    private ConcurrentLinkedQueue<DownloadJob> activeTasks;
    private IdleListener idleListener;

    public interface IdleListener
    {
        void onIdle();
    }

    public DownloadThreadPool(MIBDownloadService service_, int corePoolSize_, int maximumPoolSize_,
                              long keepAliveTime_, TimeUnit unit_, BlockingQueue<Runnable> workQueue_)
    {
        super(corePoolSize_, maximumPoolSize_, keepAliveTime_, unit_, workQueue_);
        activeTasks = new ConcurrentLinkedQueue<DownloadJob>();
        service = service_;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable)
    {
        super.afterExecute(runnable, throwable);
        if (runnable instanceof DownloadJob)
        {
            DownloadJob job = (DownloadJob) runnable;
            // Removed before the outcome checks so that, when the last job finishes, isIdle below
            // already sees activeTasks empty.
            activeTasks.remove(job);

            try
            {
                // get surfaces the job's outcome. A failure arrives as ExecutionException and is
                // only logged; a cancellation arrives as CancellationException and is reported
                // with code 4.
                job.get();
            }
            catch (InterruptedException e)
            {
                Logger.warn("DownloadExecutor", "Execution was interrupted", e);
            }
            catch (ExecutionException e)
            {
                Logger.warn("DownloadExecutor", "Execution failed", e);
            }
            catch (CancellationException e)
            {
                // report the cancelled job to the service
                service.onJobError(job, 4);
            }
            finally
            {
                // Runs for every outcome, including a cancelled job.
                if (!service.hasActiveDownloads())
                {
                    service.setDownloading(false);
                    service.stopIfIdle();
                }
            }

            // The listener fires once no job waits in the queue and none is running.
            if (idleListener != null && isIdle())
            {
                idleListener.onIdle();
            }
        }
        else
        {
            // Only DownloadJob objects may run here; both hooks reject anything else.
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void beforeExecute(Thread thread_, Runnable runnable_)
    {
        if (runnable_ instanceof DownloadJob)
        {
            // Added before the job runs so findTaskByUrl and findTask see it as active while it
            // executes.
            activeTasks.add((DownloadJob) runnable_);
        }
        else
        {
            throw new IllegalArgumentException();
        }

        super.beforeExecute(thread_, runnable_);
    }

    /**
     * Matches only single-file tasks by URL, checking running jobs before queued ones. Returns
     * null when neither holds one.
     */
    public DownloadJob findTaskByUrl(String url_)
    {
        for (DownloadJob job : activeTasks)
        {
            if (SingleFileDownloadTask.class.isInstance(job.getTask()) && url_.equals(job.getTask().getUrl()))
            {
                return job;
            }
        }

        for (Runnable runnable : getQueue())
        {
            if (SingleFileDownloadTask.class.isInstance(((DownloadJob) runnable).getTask()) && url_.equals(((DownloadJob) runnable).getTask().getUrl()))
            {
                return (DownloadJob) runnable;
            }
        }

        return null;
    }

    /**
     * The same two-pass search for directory tasks, which need both the issue URL and the file
     * name to match.
     */
    public DownloadJob findTask(String issueUrl_, String fileName_)
    {
        for (DownloadJob job : activeTasks)
        {
            if (DirectoryDownloadTask.class.isInstance(job.getTask()))
            {
                DirectoryDownloadTask task = (DirectoryDownloadTask) job.getTask();
                if (issueUrl_.equals(task.getUrl()) && fileName_.equals(task.getFileName()))
                {
                    return job;
                }
            }
        }

        for (Runnable runnable : getQueue())
        {
            if (DirectoryDownloadTask.class.isInstance(((DownloadJob) runnable).getTask()))
            {
                DirectoryDownloadTask task = (DirectoryDownloadTask) ((DownloadJob) runnable).getTask();
                if (issueUrl_.equals(task.getUrl()) && fileName_.equals(task.getFileName()))
                {
                    return (DownloadJob) runnable;
                }
            }
        }

        return null;
    }

    public Collection<DownloadJob> getActiveTasks()
    {
        // Returns the live queue, not a copy, so callers see later additions and removals.
        return activeTasks;
    }

    public boolean isIdle()
    {
        // True only when nothing waits and nothing runs.
        return getQueue().isEmpty() && activeTasks.isEmpty();
    }

    public void setIdleListener(IdleListener idleListener_)
    {
        this.idleListener = idleListener_;
    }
}
