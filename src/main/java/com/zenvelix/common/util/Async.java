/*
 * Runs a Func on a shared, fixed-size thread pool and hands its return value to the callback given
 * to then; nothing is queued until then is called. waitAll wraps a list of Thenables in one
 * Thenable whose callback fires once each of them has reported back. Callbacks of Async tasks run
 * on a pool thread, not on the caller's thread.
 */
package com.zenvelix.common.util;

import android.util.Log;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Async implements Thenable, Runnable
{
    private static final String TAG = "Async";

    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool keeps a fixed number
     * of threads and extra tasks wait in the queue. With 4 cores that is 4*2+1 = 9 threads.
     */
    private static final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
            NUMBER_OF_CORES * 2 + 1,
            NUMBER_OF_CORES * 2 + 1,
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()
    );

    public static Thenable waitAll(final List<Thenable> tasks)
    {
        return new Thenable()
        {
            @Override
            public void then(final Func callback)
            {
                // Counts down one per finished task and calls callback when the count reaches
                // zero. With an empty list no task finishes, so callback is called at once.
                final AtomicInteger pendingOps = new AtomicInteger(tasks.size());
                if (tasks.isEmpty())
                {
                    callback.call(null);
                }

                for (Thenable t : tasks)
                {
                    t.then(new Func()
                    {
                        @Override
                        public Object call(Object input)
                        {
                            // decrementAndGet is atomic, so finishes reported from different pool
                            // threads are each counted.
                            if (pendingOps.decrementAndGet() <= 0)
                            {
                                callback.call(null);
                            }
                            return null;
                        }
                    });
                }
            }
        };
    }

    private Func func;
    private Func callback;

    public Async(Func f)
    {
        this.func = f;
    }

    @Override
    public void run()
    {
        Object result = null;
        try
        {
            // func always receives null as input; if it throws, the exception is logged and the
            // callback gets null.
            result = this.func.call(null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while executing async", e);
        }
        // Runs on the pool thread, after then() has stored the callback.
        this.callback.call(result);
    }

    @Override
    public void then(Func f)
    {
        // The callback is stored before queueing so that run never sees it unset; a second call
        // runs func again and replaces the callback.
        this.callback = f;
        poolExecutor.execute(this);
    }
}
