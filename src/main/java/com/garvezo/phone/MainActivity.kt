/*
 * Starts the UI: each onCreate, including recreation after configuration changes, calls
 * RefreshWorker.schedule before setting GarvezoApp as Compose content.
 */
package com.garvezo.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RefreshWorker.schedule(this)
        setContent { GarvezoApp() }
    }
}
