/*
 * Lays out the works console as one lazy column: a greeting header, today's progress, an auto-fill
 * prompt, then the book cards or an empty-state card. Four view-model flows feed it, and each
 * resume asks the view model to reload.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WorksScreen(vm: WriterViewModel, onOpenBook: (String) -> Unit, onCreateBook: () -> Unit) {
    val books by vm.books.collectAsStateWithLifecycle()
    val summary by vm.summary.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // Runs on every resume, including the first display, so returning from a book shows fresh
    // data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshWorks() }
    // Recomputed on each recomposition; "EEEE" with the China locale gives a full weekday name
    // such as 星期三.
    val today = SimpleDateFormat("M 月 d 日 EEEE", Locale.CHINA).format(Date())
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ConsoleWarmHeader(today, user, summary) }
        item { TodayProgressBand(summary) }
        item { HopeOriginals(onCreateBook, loading) { vm.autoFill(clearFirst = true) } }
        item { WorksSectionHeader(books.size) }
        if (books.isEmpty()) {
            item { EmptyWorksCard(onCreateBook) }
        } else {
            // Keying by id keeps each card's state across reordering; duplicate ids would make the
            // list throw.
            items(books, key = { it.id }) { book ->
                WorkCard(book = book, onClick = { onOpenBook(book.id) })
            }
        }
        // Shown only when nothing is listed yet, so a refresh over existing books adds no
        // placeholder.
        if (loading && books.isEmpty()) {
            item { LoadingCard() }
        }
    }
}
