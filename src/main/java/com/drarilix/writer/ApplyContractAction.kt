/*
 * Applies for a book's contract through the API, then returns true.
 */
package com.drarilix.writer

private class ApplyContractAction(
    private val viewModel: WriterViewModel,
    private val bookId: String
) {
    suspend operator fun invoke() = viewModel.api.contractApply(bookId).let { true }
}
