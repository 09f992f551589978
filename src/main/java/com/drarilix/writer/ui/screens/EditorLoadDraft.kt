/*
 * When invoked, restores a pending local draft: the stored body replaces the content, a saved
 * title is applied if present, and the pending draft is cleared.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel

internal class EditorLoadDraft(
    private val draftText: String,
    private val vm: WriterViewModel,
    private val bookId: String,
    private val chapterNo: Int,
    private val contentState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>,
    private val pendingDraftState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        contentState.value = draftText
        // A null or blank stored title keeps the current title.
        vm.prefs.draftTitle(bookId, chapterNo)?.let { if (it.isNotBlank()) titleState.value = it }
        // Marked dirty so the restored text counts as unsaved and editorAutoSave will act on it.
        dirtyState.value = true
        pendingDraftState.value = null
    }
}
