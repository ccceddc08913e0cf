package com.android.airlink.core.logging

import timber.log.Timber

/** Tagged logging over Timber; nothing is logged until init plants a tree. */
object AirLinkLogger {
    fun init(debug: Boolean) {
        if (debug && Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    fun d(tag: String, msg: String) = Timber.tag(tag).d(msg)
    fun i(tag: String, msg: String) = Timber.tag(tag).i(msg)
    fun w(tag: String, msg: String) = Timber.tag(tag).w(msg)
    fun e(tag: String, msg: String, throwable: Throwable? = null) = Timber.tag(tag).e(throwable, msg)
    fun e(throwable: Throwable, msg: String) = Timber.e(throwable, msg)
}
