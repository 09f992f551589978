/*
 * Saves a book from a map of field names to values, returning the API's reply.
 */
package com.drarilix.writer

private class SaveBookAction(
    private val viewModel: WriterViewModel,
    private val fields: Map<String, String>
) {
    suspend operator fun invoke() = viewModel.api.bookSave(fields)
}
