/*
 * Fetches messages from the API and passes the result straight back.
 */
package com.drarilix.writer

private class RefreshMessagesAction(
    private val viewModel: WriterViewModel
) {
    suspend operator fun invoke() = viewModel.api.messages()
}
