/*
 * Confirms a contract application: it hides the apply dialog first, then in the coroutine scope
 * asks the view model to apply for this book and reloads the screen's loading and detail state
 * afterwards.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.BookDetailData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplyContractAction(
    private val scope: CoroutineScope,
    private val showApply: MutableState<Boolean>,
    private val vm: WriterViewModel,
    private val bookId: String,
    private val loading: MutableState<Boolean>,
    private val detail: MutableState<BookDetailData?>,
) : () -> Unit {
    override fun invoke() {
        showApply.value = false
        scope.launch {
            vm.applyContract(bookId)
            bookScreenReload(vm, bookId, loading, detail)
        }
    }
}
