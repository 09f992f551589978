/*
 * Text-change callback copying each edit of the rejection note into shared state.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class RejectNoteChanged(
    private val rejectNote: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        rejectNote.value = it
    }
}
