package com.priretia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.priretia.app.ui.theme.IDTraxTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets composed content draw behind the status and navigation bars.
        enableEdgeToEdge()
        setContent {
            IDTraxTheme {
                Greeting("Android")
            }
        }
    }
}
