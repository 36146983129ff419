/*
 * Wraps AsyncTask so subclasses supply a background step and UI callbacks. Each running job can
 * optionally be registered with an AsyncJobManager so it can be cancelled in bulk. A job is added
 * to the manager in onPreExecute and removed when it completes or is cancelled. The UI callback is
 * chosen from the cancelled flag and from the status set during the background work. Jobs are
 * always started on the main thread, either on a shared pool created by alloc or on the default
 * executor.
 */
package com.obtevex.android.utilities.async

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.obtevex.android.MainController
import com.obtevex.android.fragments.FragmentWrapper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class AsyncJob<Param, Progress, Return>(private val job_manager: AsyncJobManager?) : AsyncTask<Param, Progress, Return?>() {

    private var status = Status.OK

    private var cancelled: Boolean = false

    constructor() : this(null) {}
    constructor(controller: MainController) : this(controller.jobManager) {}
    constructor(frag: FragmentWrapper) : this(frag.job_manager) {}

    protected fun getJobStatus(): Int {
        return status
    }

    protected fun setStatus(status: Int) {
        this.status = status
    }

    /**
     * Sets the flag as well as cancelling the task, so if onPostExecute still runs, it routes to
     * runOnUICancelled.
     */
    fun destroy() {
        cancelled = true
        cancel(true)
    }

    override fun onPreExecute() {
        job_manager?.add(this)
        runOnUIInit()
    }

    override fun doInBackground(vararg params: Param): Return? {
        try {
            return runOnBackground(*params)
        } catch (ex: Exception) {
            // Any exception becomes UNKNOWN_ERROR with a null result rather than escaping the
            // worker thread.
            status = Status.UNKNOWN_ERROR

            return null
        }

    }

    /**
     * Cancelled wins over status. Otherwise status picks the callback: a job that threw has
     * UNKNOWN_ERROR and a null result, so runOnUIError(null) runs.
     */
    override fun onPostExecute(result: Return?) {
        finish()
        if (cancelled) {
            runOnUICancelled()
        } else if (status == Status.UNKNOWN_ERROR) {
            runOnUIError(result)
        } else if (status == Status.NETWORK_ERROR) {
            runOnUINetworkError(result)
        } else {
            runOnUI(result)
        }
    }

    override fun onCancelled() {
        finish()
        runOnUICancelled()
    }

    private fun finish() {
        job_manager?.remove(this)
    }

    protected abstract fun runOnBackground(vararg params: Param): Return?

    protected abstract fun runOnUI(result: Return?)

    protected open fun runOnUIInit() {}

    protected open fun runOnUICancelled() {}

    protected open fun runOnUIError(result: Return?) {}

    /**
     * NETWORK_ERROR is never set here, so a subclass must call setStatus during runOnBackground
     * for this to run.
     */
    protected open fun runOnUINetworkError(result: Return?) {}

    object Status {
        const val OK = 1
        const val UNKNOWN_ERROR = 2
        const val NETWORK_ERROR = 3
    }

    companion object {
        private var running_queue: LinkedBlockingQueue<Runnable>? = null
        private var executor: ThreadPoolExecutor? = null

        /**
         * Calling it again does nothing. Until it runs, executeAsyncJob drops jobs silently
         * because executor is null.
         */
        fun alloc() {
            if (running_queue != null)
                return

            running_queue = LinkedBlockingQueue()
            // There are 16 core threads and at most 32, with a 3000 ms idle timeout. Because the
            // queue is unbounded, threads beyond the 16 core ones are not created.
            executor = ThreadPoolExecutor(16, 32, 3000, TimeUnit.MILLISECONDS, running_queue!!)
        }

        fun <Param, Progress, Return> executeAsyncJob(job: AsyncJob<Param, Progress, Return>, vararg params: Param) {
            executeAsyncJobOnExecutor(executor, job, *params)
        }

        fun <Param, Progress, Return> executeAsyncJobOnExecutor(executor: ThreadPoolExecutor?, job: AsyncJob<Param, Progress, Return>, vararg params: Param) {
            if (executor == null) {
                return
            }

            // AsyncTask must be executed on the main thread, so calls made from other threads are
            // posted to it.
            if (Looper.getMainLooper().thread === Thread.currentThread()) {
                job.executeOnExecutor(executor, *params)
            } else {
                Handler(Looper.getMainLooper()).post { job.executeOnExecutor(executor, *params) }
            }
        }

        fun <Param, Progress, Return> executeAsyncJobOnDefaultExecutor(job: AsyncJob<Param, Progress, Return>, vararg params: Param) {
            if (Looper.getMainLooper().thread === Thread.currentThread()) {
                job.execute(*params)
            } else {
                Handler(Looper.getMainLooper()).post { job.execute(*params) }
            }
        }
    }
}
