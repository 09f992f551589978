/*
 * Opens one chapter of a book through the caller's open callback.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.data.ChapterItem

internal class ChapterOpenAction(
    private val onOpenChapter: (bookId: String, ChapterItem) -> Unit,
    private val bookId: String,
    private val chapter: ChapterItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChapter(bookId, chapter)
    }
}
