/*
 * Hosts the close-all screen and sets CloseAllUi as its Compose content, extending
 * FragmentActivity.
 */
package com.garvezo.phone

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class CloseAllActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CloseAllUi() }
    }
}
