/*
 * Dismisses the pending draft by setting it to null, leaving the editor text untouched.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class EditorClearPending(private val pendingDraftState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        pendingDraftState.value = null
    }
}
