/*
 * Runs perform() on a private thread and posts prePerform() and handleResult(result) to a Handler
 * tied to the constructing thread, so subclasses override these hooks. start() works once per
 * instance, and end() only sets the interrupt flag, which perform() reads through wasEnded().
 */
package com.cyvenor.android.util;

import android.os.Handler;

public class AsyncTask {
    public static int SUCCESS = 1;
    public static int FAILURE = 0;
    public static int CANCELED = 2;

	private Handler mHandler = new Handler();
	private Thread mThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// prePerform is only queued here, so perform may begin before it has run.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
                    prePerform();
				}
			});
			final int result = perform();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
                    handleResult(result);
				}
			});
		}
	});

    public void start() {
        mThread.start();
    }
    public boolean isAlive() {
        return mThread.isAlive();
    }

    public void end() {
        mThread.interrupt();
    }

    public boolean wasEnded() {
        return mThread.isInterrupted();
    }

    protected void prePerform() {

    };
    protected int perform() {
        return (wasEnded() ? CANCELED : SUCCESS);
    };
    protected void handleResult(int result) {};
}
