/*
 * Autosaves after a pause: it skips clean or fully blank snapshots, writes a local draft, then
 * tries a server save and shows the result in the status text.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import kotlinx.coroutines.delay

internal suspend fun editorAutoSave(
    triple: Triple<String, String, Boolean>,
    vm: WriterViewModel,
    bookId: String,
    savingState: MutableState<Boolean>,
    stateTextState: MutableState<String>,
    noState: MutableIntState,
    publishedState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
) {
    val (t, c, d) = triple
    if (!d) return
    // Wait for typing to settle before saving.
    delay(2500)
    // This check uses the snapshot taken before the delay, not the live text.
    if (t.isBlank() && c.isBlank()) return
    savingState.value = true
    stateTextState.value = "保存中…"
    vm.prefs.saveDraft(bookId, noState.intValue, t, c)
    val r = vm.saveChapter(bookId, noState.intValue, t.trim(), c, published = false, silent = false)
    if (r != null) {
        // A chapter number of 0 means no chapter exists yet, so the number returned by the save is
        // adopted, and the drafts under both 0 and that number are then cleared.
        if (noState.intValue == 0) noState.intValue = r.no
        publishedState.value = r.published == 1
        dirtyState.value = false
        vm.prefs.clearDraft(bookId, 0)
        vm.prefs.clearDraft(bookId, r.no)
        stateTextState.value = "草稿已自动保存"
    } else {
        stateTextState.value = "网络异常，已存本地"
    }
    savingState.value = false
}
