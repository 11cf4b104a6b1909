/*
 * Starts the app's activity, which draws edge to edge and shows a themed greeting from a
 * composable that the preview also reuses.
 */
package com.priretia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.priretia.app.ui.theme.IDTraxTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the content is laid out behind the system bars.
        enableEdgeToEdge()
        setContent {
            IDTraxTheme {
                Greeting("Android")
            }
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    // Builds the text from the name, so "Android" gives "Hello Android!"; the modifier defaults to
    // an empty Modifier.
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

/**
 * The IDE preview renders the same themed greeting with a background; the app never calls this
 * function.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    IDTraxTheme {
        Greeting("Android")
    }
}
