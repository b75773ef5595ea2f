/*
 * Single activity that turns on edge-to-edge drawing before the base onCreate, then hands its
 * whole UI to the AppRoot composable.
 */
package com.dordator.americandogs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()                 // draw edge-to-edge
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}
