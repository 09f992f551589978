/*
 * Closes the service-address dialog; only non-blank input is stored as the base URL and confirmed
 * with a toast, so blank input just dismisses.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel

internal class LoginShowUrlSave(
    private val vm: WriterViewModel,
    private val inputState: MutableState<String>,
    private val showUrlState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (inputState.value.isNotBlank()) {
            vm.prefs.baseUrl = inputState.value
            vm.toast("服务地址已更新")
        }
        showUrlState.value = false
    }
}
