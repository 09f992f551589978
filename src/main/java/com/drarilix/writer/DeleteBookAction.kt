/*
 * Deletes a book by id through the API, then returns true.
 */
package com.drarilix.writer

private class DeleteBookAction(
    private val viewModel: WriterViewModel,
    private val id: String
) {
    suspend operator fun invoke() = viewModel.api.bookDelete(id).let { true }
}
