/*
 * Builds one WriterContainer at process start and exposes it read-only.
 */
package com.drarilix.writer

import android.app.Application

class WriterApp : Application() {
    lateinit var container: WriterContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = WriterContainer(this)
    }
}
