package com.lanretra.klipsch.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors for background, network, disk and main thread work.
 */
public class ExecutorProvider {

    private static ExecutorProvider instance;
    private final Executor backgroundExecutor;
    private final Executor networkExecutor;
    private final Executor diskExecutor;
    private final Executor mainThreadExecutor;

    private ExecutorProvider(Executor backgroundExecutor, Executor networkExecutor, Executor diskExecutor, Executor mainThreadExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.networkExecutor = networkExecutor;
        this.diskExecutor = diskExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    /**
     * Creates the shared instance on first call and returns the same one afterwards. The fixed
     * pool runs up to ten network tasks at once. Background and disk tasks each run one at a time,
     * in submission order.
     */
    public static ExecutorProvider getInstance() {
        if (instance == null)
            instance = new ExecutorProvider(new SerialExecutor(),
                    Executors.newFixedThreadPool(10),
                    Executors.newSingleThreadExecutor(),
                    new MainThreadExecutor());
        return instance;
    }
    /**
     * A serial executor, to be used on tasks with order dependencies
     */
    public Executor getBackgroundExecutor() {
        return this.backgroundExecutor;
    }
    /**
     * An executor for network operations
     */
    public Executor getNetworkExecutor() {
        return this.networkExecutor;
    }
    /**
     * A serial executor for file system operations
     */
    public Executor getDiskExecutor() {
        return this.diskExecutor;
    }
    /**
     * An executor for posting to main thread
     */
    public Executor getMainThreadExecutor() {
        return this.mainThreadExecutor;
    }

    /**
     * Runs each task on the main looper's thread, queued behind work already posted there. execute
     * returns without waiting for the task.
     */
    private static class MainThreadExecutor implements Executor {

        private Handler handler;

        MainThreadExecutor() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    }
}
