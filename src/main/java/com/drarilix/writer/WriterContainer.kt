/*
 * Creates the shared Prefs first and passes it into Api.
 */
package com.drarilix.writer

import android.content.Context
import com.drarilix.writer.data.Api
import com.drarilix.writer.data.Prefs

class WriterContainer(context: Context) {
    val prefs = Prefs(context)
    val api = Api(prefs)
}
