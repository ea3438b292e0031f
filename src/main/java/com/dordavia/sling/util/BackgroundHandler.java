package com.dordavia.sling.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler whose messages run on a thread of its own, created per instance and named
 * BackgroundHandler1, BackgroundHandler2 and so on.
 */
public class BackgroundHandler extends Handler {



    /**
     * Default Constructor
     */
    public BackgroundHandler() {
        super(newBackgroundLooper());
    }

    public BackgroundHandler(Callback callback) {
        super(newBackgroundLooper(), callback);
    }

    /**
     * Calls super.finalize and also finalizes the looper
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Also finalize the looper
        if(getLooper().getThread().isAlive()) {
            getLooper().quit();
        }
    }

    /**
     * Create a new background thread and its associated looper
     *
     * @return the Looper for the newly created background thread
     */
    private static final Looper newBackgroundLooper() {
          // The thread's constructor starts it and blocks until its looper exists, so the looper
          // returned is never null.
          LooperThread thread = new LooperThread();
        return thread.getLooper2();
    }

    /**
     *  A {@link Looper} thread
     *
     */
    private static final class LooperThread extends Thread {

        private Looper looper;
        private static int threadCount = 0;

        private Object lock = new Object();

        public LooperThread() {
            threadCount++;
            setName("BackgroundHandler" + threadCount);
            start();
        }

        /**
         * @return the looper prepared on this thread
         */
        public Looper getLooper2() {
            return looper;
        }

        /* (non-Javadoc)
         * @see java.lang.Thread#start()
         */
        @Override
        public void start() {
            // wait() releases the lock so run() can enter, set the looper and notify. Interrupts
            // are ignored, and waiting continues until the looper is set.
            synchronized (lock) {
                super.start();
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Nothing
                    }
                }

            }
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            // loop() blocks until quit, so it runs only after the lock is released.
            Looper.loop();
        }
    }
}
