/*
 * Adapts an AppController.DownloadTask to Runnable; running it calls the task's start method.
 */
package com.alvavex.svenbenny.whitelabelapplication;

final class CallbackRunnable implements Runnable {
    private final AppController.DownloadTask target;

    private CallbackRunnable(AppController.DownloadTask target) {
        this.target = target;
    }

    public static Runnable create(AppController.DownloadTask target) {
        return new CallbackRunnable(target);
    }

    @Override
    public void run() {
        target.start();
    }
}
