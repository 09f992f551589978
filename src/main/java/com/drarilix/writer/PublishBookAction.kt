/*
 * Sets a book's published flag through the API and returns the API's result unchanged.
 */
package com.drarilix.writer

private class PublishBookAction(
    private val viewModel: WriterViewModel,
    private val id: String,
    private val published: Boolean
) {
    suspend operator fun invoke() = viewModel.api.bookPublish(id, published)
}
