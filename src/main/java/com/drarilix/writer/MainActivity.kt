/*
 * Starts the single Compose screen, WriterConsoleApp, when the activity is created.
 */
package com.drarilix.writer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the UI draws behind the system bars.
        enableEdgeToEdge()
        setContent { WriterConsoleApp() }
    }
}
