/*
 * A click handler that asks the view model to refresh works on every call.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.WriterViewModel

internal class RefreshWorksClick(
    private val vm: WriterViewModel
) : () -> Unit {
    override fun invoke() {
        vm.refreshWorks()
    }
}
