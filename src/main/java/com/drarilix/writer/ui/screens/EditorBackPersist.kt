/*
 * Saves the editor through persistEditor with publishNow set to true, and calls onBack only when
 * that returns true.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel

internal suspend fun editorBackPersist(
    onBack: () -> Unit,
    vm: WriterViewModel,
    bookId: String,
    savingState: MutableState<Boolean>,
    contentState: MutableState<String>,
    stateTextState: MutableState<String>,
    noState: MutableIntState,
    titleState: MutableState<String>,
    publishedState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
) {
    // On a false result the user stays on the screen, with the states as persistEditor left them.
    if (persistEditor(vm, bookId, savingState, contentState, stateTextState, noState, titleState, publishedState, dirtyState, publishNow = true, toastOnSuccess = false)) onBack()
}
