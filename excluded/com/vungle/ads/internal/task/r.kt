/*
 * Schedules jobs to run later. Each accepted job is stored with an absolute uptime deadline in a
 * pending list. A sweep then sends every due entry to the executor and posts one callback on the
 * main looper for the earliest remaining deadline. Both entry points are synchronized on the
 * instance, and each accepted submission triggers a sweep.
 */
package com.vungle.ads.internal.task

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vungle.ads.internal.executor.j
import com.vungle.ads.internal.util.t
import com.vungle.ads.internal.util.u
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.math.min

public class r(creator: d_2, executor: j, listener: h?) :
    g {
    @JvmField
    val a: d_2
    @JvmField
    val b: Executor
    @JvmField
    val c: m?
    @JvmField
    val d: CopyOnWriteArrayList<p>
    @JvmField
    val e: q
    /**
     * Deadline the main-looper callback was last posted for; Long.MAX_VALUE when no future entry
     * remains.
     */
    @JvmField
    var f = Long.MAX_VALUE

    init {
        this.a = creator
        this.b = executor
        this.c = listener
        this.d = CopyOnWriteArrayList()
        // The posted runnable is given only a weak reference to this scheduler.
        this.e = q(WeakReference(this))
    }

    @Synchronized
    override fun a(jobInfo: e) {
        val job = jobInfo.a()
        // With no job, nothing is queued and no sweep runs.
        if (null == job) return
        val tag = job.d()
        val delay: Long = job.b()
        job.g()

        // a unique job replaces any pending job with the same tag
        if (job.f()) {
            // Iteration runs over a snapshot, so removing inside the loop is allowed, and every
            // entry with a matching tag is dropped.
            for (pendingJob in d) if (tag == pendingJob.a()?.d()) {
                u.a
                t.a(TAG, "replacing pending job with new " + tag)
                d.remove(pendingJob)
            }
        }

        // For example, uptime 10_000 and delay 500 give deadline 10_500; delay 0 makes the entry
        // due in the sweep just below.
        d.add(p(SystemClock.uptimeMillis() + delay, job))
        a()
    }

    @Synchronized
    public fun a() {
        val now = SystemClock.uptimeMillis()
        var nextEventTime = Long.MAX_VALUE
        for (pendingJob in d) {
            if (now >= pendingJob.a) {
                d.remove(pendingJob)
                val jobInfo = pendingJob.b
                if (null != jobInfo) b.execute(com.vungle.ads.internal.task.f(jobInfo, a, this, c))
            } else {
                nextEventTime = min(nextEventTime, pendingJob.a)
            }
        }
        // Re-post only for a real future deadline that differs from the one already armed; pending
        // 12_000 and 15_000 with f at 12_000 leaves the callback alone.
        if ((Long.MAX_VALUE != nextEventTime) && (nextEventTime != f)) {
            g.removeCallbacks(e)
            // postAtTime uses the uptime clock, matching the stored deadlines.
            g.postAtTime(e, TAG, nextEventTime)
        }
        this.f = nextEventTime
    }

    public companion object {
        @JvmField
        val g: Handler = Handler(Looper.getMainLooper())

        @JvmField
        val TAG: String = "r"
    }
}
