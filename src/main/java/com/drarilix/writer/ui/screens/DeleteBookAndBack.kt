/*
 * Deletes the book through the view model, then navigates back afterwards.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.WriterViewModel

suspend fun deleteBookAndBack(vm: WriterViewModel, bookId: String, onBack: () -> Unit) {
    vm.deleteBook(bookId)
    onBack()
}
