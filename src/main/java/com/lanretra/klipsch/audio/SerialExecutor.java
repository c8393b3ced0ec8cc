/*
 * Runs each submitted task one at a time, in submission order, by handing it to a single-thread
 * executor created at construction.
 */
package com.lanretra.klipsch.audio;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor {

    private final Executor delegate;

    public SerialExecutor() {
        this.delegate = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
