/*
 * Saves the edited book fields through the view model and returns to the previous screen only when
 * the save yields a book; the saving flag brackets the call.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel

suspend fun saveBookAndBack(
    vm: WriterViewModel,
    bookId: String,
    coverFrom: String,
    coverTo: String,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    status: MutableState<String>,
    tags: MutableState<String>
) {
    saving.value = true
    // Title, subtitle and description are trimmed, while category, status, tags and cover values
    // pass unchanged.
    val book = vm.saveBook(
        mapOf(
            "id" to bookId,
            "title" to title.value.trim(),
            "subtitle" to subtitle.value.trim(),
            "description" to description.value.trim(),
            "category" to category.value,
            "status" to status.value,
            "tags" to tags.value,
            "coverFrom" to coverFrom,
            "coverTo" to coverTo
        )
    )
    saving.value = false
    // A null result keeps the user on this screen with their edits intact.
    if (book != null) onBack()
}
