/*
 * Lets another thread cancel a download: cancel sets a flag and disconnects the attached
 * connection, while attach and checkActive throw CancellationException once it is cancelled.
 */
package com.drabevan.notes.core

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

class DownloadControl {
    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    @Synchronized
    fun attach(value: HttpURLConnection) {
        connection = value
        checkActive()
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun checkActive() {
        if (cancelled) throw CancellationException("已取消下载")
    }
}
