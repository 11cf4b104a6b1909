@file:JvmName("MainActivityKt")

package com.priretia.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.priretia.app.ui.theme.IDTraxTheme

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

/**
 * Renders only in the IDE preview, wrapped in IDTraxTheme so the text uses the app theme.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    IDTraxTheme {
        Greeting("Android")
    }
}
