/*
 * Saves the editor through persistEditor with publishNow and toastOnSuccess both false, and
 * ignores the Boolean it returns.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel

internal suspend fun editorPersistOnly(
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
    // The arguments are passed by position, so their order must match persistEditor's parameter
    // list.
    persistEditor(vm, bookId, savingState, contentState, stateTextState, noState, titleState, publishedState, dirtyState, publishNow = false, toastOnSuccess = false)
}
