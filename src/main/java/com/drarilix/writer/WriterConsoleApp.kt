/*
 * The activity's whole UI: gets the activity's WriterViewModel, applies WriterTheme and shows
 * WriterRoot.
 */
package com.drarilix.writer

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarilix.writer.ui.WriterRoot
import com.drarilix.writer.ui.theme.WriterTheme

@Composable
fun WriterConsoleApp() {
    val vm: WriterViewModel = viewModel()
    WriterTheme { WriterRoot(vm) }
}
