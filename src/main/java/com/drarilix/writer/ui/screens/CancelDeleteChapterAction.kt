/*
 * Dismisses the chapter-delete confirmation by setting the pending chapter to null, and deletes
 * nothing.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ChapterItem

internal class CancelDeleteChapterAction(
    private val showDeleteChapter: MutableState<ChapterItem?>,
) : () -> Unit {
    override fun invoke() {
        showDeleteChapter.value = null
    }
}
