/*
 * Marks one chapter as pending deletion, which opens the confirmation dialog; deletes nothing.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ChapterItem

internal class ChapterDeleteAction(
    private val chapter: ChapterItem,
    private val showDeleteChapter: MutableState<ChapterItem?>,
) : () -> Unit {
    override fun invoke() {
        showDeleteChapter.value = chapter
    }
}
