/*
 * Builds a handler that hides the delete dialog by clearing its flag.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

fun closeDeleteDialog(showDelete: MutableState<Boolean>): () -> Unit = {
    showDelete.value = false
}
