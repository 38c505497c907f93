/*
 * Runs one File.delete per execute call on a new worker thread named "FileDeleteTask", then posts
 * the boolean outcome through a main-looper Handler, so the callback is invoked on the main
 * thread.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask
{
    public interface DeleteCallback
    {
        void onComplete(boolean deleteSucceeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    public void execute(final String path)
    {
        // Bound to the main looper rather than the caller's, so execute may be called from any
        // thread, even one without a Looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete reports a missing or unremovable file by returning false instead of
                // throwing.
                final boolean deleted = new File(path).delete();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(deleted);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
