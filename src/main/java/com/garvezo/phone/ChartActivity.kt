/*
 * Hosts the chart screen and shows ChartRenderUi as the activity's whole Compose content.
 */
package com.garvezo.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ChartActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ChartRenderUi() }
    }
}
