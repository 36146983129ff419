/*
 * Tracks the AsyncJobs currently running so cancelJobs can destroy them all at once and then empty
 * the set. The set is created on the first add.
 */
package com.obtevex.android.utilities.async

import java.util.HashSet

class AsyncJobManager {

    private var jobs: HashSet<AsyncJob<*, *, *>>? = null

    fun add(job: AsyncJob<*, *, *>) {
        if (jobs == null) {
            jobs = HashSet()
        }
        jobs!!.add(job)
    }

    fun remove(job: AsyncJob<*, *, *>) {
        jobs!!.remove(job)
    }

    fun cancelJobs() {
        if (jobs == null) return

        for (job in jobs!!) {
            job.destroy()
        }

        jobs!!.clear()
    }
}
