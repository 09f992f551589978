/*
 * Fetches the admin contract list from the API and returns it.
 */
package com.drarilix.writer

private class RefreshContractsAction(
    private val viewModel: WriterViewModel
) {
    suspend operator fun invoke() = viewModel.api.adminContracts()
}
