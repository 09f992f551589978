/*
 * Renders the chapter at a given list index as a row, and remembers its open and delete actions so
 * recomposition reuses them while their keys stay equal.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drarilix.writer.data.ChapterItem

class ChapterItemsContent(
    private val items: List<ChapterItem>,
    private val onOpenChapter: (bookId: String, ChapterItem) -> Unit,
    private val bookId: String,
    private val showDeleteChapter: MutableState<ChapterItem?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, because List indexing throws otherwise.
        val ch = items[index]
        val onOpen = remember(onOpenChapter, bookId, ch) { ChapterOpenAction(onOpenChapter, bookId, ch) }
        val onDelete = remember(ch) { ChapterDeleteAction(ch, showDeleteChapter) }
        ChapterRow(ch, onOpen, onDelete)
    }
}
