/*
 * Lays out the works console as one lazy column: a greeting header, today's progress, a prompt to
 * start a book or refresh the list, then the book cards or an empty-state card. Four view-model
 * flows feed it, and each resume asks the view model to reload.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.Summary
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.components.BookMiniCard
import com.drarilix.writer.ui.components.EmptyState
import com.drarilix.writer.ui.components.GreenPill
import com.drarilix.writer.ui.components.OutlinePill
import com.drarilix.writer.ui.components.SectionTitle
import com.drarilix.writer.ui.components.StatTile
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WorksScreen(vm: WriterViewModel, onOpenBook: (String) -> Unit, onCreateBook: () -> Unit) {
    val books by vm.books.collectAsStateWithLifecycle()
    val summaryState = vm.summary.collectAsStateWithLifecycle()
    val summary by summaryState
    val userState = vm.user.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // Runs on every resume, including the first display, so returning from a book shows fresh
    // data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshWorks() }
    // Recomputed on each recomposition; "EEEE" with the China locale gives a full weekday name
    // such as 星期三.
    val today = SimpleDateFormat("M 月 d 日 EEEE", Locale.CHINA).format(Date())
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { WorksHeaderItem(today, userState, summaryState)(this) }
        item { TodayProgressBand(summary) }
        item { HopeOriginals(onCreateBook, loading, RefreshWorksClick(vm)) }
        item { SectionTitle("我的作品") { Text("${books.size} 部", color = inkSoft, fontSize = 12.sp) } }
        if (books.isEmpty()) {
            item { EmptyState("还没有作品", "新建一部作品，写下第一章") { GreenPill("创建作品", onCreateBook) } }
        } else {
            // Keying by id keeps each card's state across reordering; duplicate ids would make the
            // list throw.
            items(books, key = { it.id }) { book ->
                BookMiniCard(book = book, onClick = { onOpenBook(book.id) })
            }
        }
        // Shown only when nothing is listed yet, so a refresh over existing books adds no
        // placeholder.
        if (loading && books.isEmpty()) {
            item { EmptyState("正在加载", "正在同步你的作品") }
        }
    }
}

/** Today's and this month's words and the check-in days, from the works summary. */
@Composable
private fun TodayProgressBand(summary: Summary) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(cardWhite).padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        StatTile("今日字数", formatWords(summary.todayWords), Modifier.weight(1f))
        StatTile("本月字数", formatWords(summary.monthWords), Modifier.weight(1f))
        StatTile("本月打卡", "${summary.checkinDays} 天", Modifier.weight(1f))
    }
}

/** The prompt card: start a book or refresh the list, with progress while loading. */
@Composable
private fun HopeOriginals(onCreateBook: () -> Unit, loading: Boolean, onRefresh: () -> Unit) {
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(brand.copy(alpha = 0.08f)).padding(14.dp),
    ) {
        Text("开始一部新作品", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("写下书名和简介，章节随时续写；在别处写过的作品，刷新即可同步到这里。", color = inkSoft, fontSize = 11.5.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GreenPill("新建作品", onCreateBook)
            OutlinePill("刷新作品", onRefresh)
            if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = brand, strokeWidth = 2.dp)
        }
    }
}
