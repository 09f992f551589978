/*
 * Builds a click handler that hides the delete dialog at once, then deletes the book and navigates
 * back inside the caller's coroutine scope.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing runs until the returned lambda is invoked.
 */
fun deleteBookClick(
    scope: CoroutineScope,
    showDelete: MutableState<Boolean>,
    vm: WriterViewModel,
    bookId: String,
    onBack: () -> Unit
): () -> Unit = {
    showDelete.value = false
    scope.launch { deleteBookAndBack(vm, bookId, onBack) }
}
