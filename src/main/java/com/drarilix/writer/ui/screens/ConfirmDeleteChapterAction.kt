/*
 * Handles the confirmed deletion of a chapter: it first clears the pending-delete state, then
 * deletes the chapter by number in the given scope and reloads the book's loading and detail
 * state.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.BookDetailData
import com.drarilix.writer.data.ChapterItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmDeleteChapterAction(
    private val chapter: ChapterItem,
    private val scope: CoroutineScope,
    private val showDeleteChapter: MutableState<ChapterItem?>,
    private val vm: WriterViewModel,
    private val bookId: String,
    private val loading: MutableState<Boolean>,
    private val detail: MutableState<BookDetailData?>,
) : () -> Unit {
    override fun invoke() {
        // The state is cleared before the launch, so the dialog closes without waiting for the
        // delete.
        showDeleteChapter.value = null
        scope.launch {
            vm.deleteChapter(bookId, chapter.no)
            // The reload runs only after deleteChapter returns in this coroutine.
            bookScreenReload(vm, bookId, loading, detail)
        }
    }
}
