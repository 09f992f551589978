/*
 * Fetches the writer's book list from the API and returns it.
 */
package com.drarilix.writer

private class RefreshWorksAction(
    private val viewModel: WriterViewModel
) {
    suspend operator fun invoke() = viewModel.api.writerBooks()
}
