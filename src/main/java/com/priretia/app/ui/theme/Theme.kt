/*
 * Wraps the given content in MaterialTheme with its default colours, typography and shapes.
 */
package com.priretia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun IDTraxTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
