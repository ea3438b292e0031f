/*
 * Wraps an Android CountDownTimer so its deadline can be pushed back; since a CountDownTimer
 * cannot change its duration, addMillis throws away the current one and builds a new timer. Ticks
 * and the finish from whichever inner timer is live are forwarded to the subclass hooks onTick2
 * and onFinish2.
 */
package com.dordavia.sling.util;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * CountDownTimer wrapper whose remaining time can be extended while running.
 */

public abstract class ExtensibleCountDownTimer {

    private long interval;
    /**
     * Updated only on ticks, so it can trail the real remaining time by up to one interval and
     * keeps its last tick value after finish.
     */
    private long millisLeft;
    private CountDownTimer timer;


    public long getMillisLeft() {
        return millisLeft;
    }

    public ExtensibleCountDownTimer(long millisInFuture, long countDownInterval) {
        this.interval = countDownInterval;
        this.millisLeft = millisInFuture;

        recreateCounter(millisInFuture, countDownInterval);
    }

    public void start() {
        this.timer.start();
    }

    public void cancel2() {
        this.timer.cancel();
    }

    private void setMillisLeft(long left) {
        this.millisLeft = left;
    }

    /**
     * Starts the new timer at once, even if start was never called or cancel2 was; e.g. millisLeft
     * 4000 from the last tick plus 5000 gives a fresh 9000 ms countdown.
     */
    public void addMillis(long millis) {
        this.millisLeft += millis;
        recreateCounter(millisLeft, this.interval);
        this.timer.start();
    }

    /**
     * The old timer is cancelled first so that two timers never both drive the callbacks.
     */
    private void recreateCounter(long millisInFuture, long countDownInterval) {
        if (this.timer != null) {
            try {
                this.timer.cancel();
            } catch (Exception e) {
                Log.e("ExtensibleCDT", "Exception in recreateCounter :" + e.getMessage());
            }
        }
        this.timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                setMillisLeft(millisUntilFinished);
                ExtensibleCountDownTimer.this.onTick2(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                ExtensibleCountDownTimer.this.onFinish2();
            }
        };
    }

    public abstract void onTick2(long millisUntilFinished);

    public abstract void onFinish2();

}
