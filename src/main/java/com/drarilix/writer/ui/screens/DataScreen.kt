/*
 * Renders the writing statistics screen as one scrolling list: a header, four summary cards, a
 * seven-day bar chart with a words/views toggle, and a per-chapter view ranking. The stats come
 * from the view model's state flow, with a cached snapshot used until a live value arrives. Each
 * resume of the screen asks the view model to refresh. The private helpers take plain values, so
 * all state lives in DataScreen and is passed down on each recomposition.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.DailyPoint
import com.drarilix.writer.data.Stats
import com.drarilix.writer.data.chapterTitle
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line

/**
 * Owns the only mutable UI state here, the chart mode, and decides which stats object every
 * section reads from.
 */
@Composable
fun DataScreen(vm: WriterViewModel) {
    // * 内存缓存先服务一帧，再用刷新结果接管。
    val live by vm.stats.collectAsStateWithLifecycle()
    // Read once and kept across recompositions, so this snapshot never changes after the first
    // frame; only the live flow brings newer numbers.
    val cached = remember { vm.cachedStats() }
    // The live value wins as soon as the flow emits a non-null result; until then the remembered
    // cache fills the screen.
    val stats = live ?: cached ?: Stats()
    // Holds "words" or "views"; TrendChart treats anything other than "words" as the view series.
    var mode by remember { mutableStateOf("words") } // words | views

    // * 每次 ON_RESUME 都重新取一份统计。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshStats() }

    // Every section is a lazy item, so the ranking rows below share one scroll with the cards and
    // chart.
    LazyColumn(contentPadding = PaddingValues(bottom = 28.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(
                    "你的写作数据", color = ink, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                )
                Text(
                    "统计包含你在编辑器中输入的累计字数，作品删除后也会保留记录。",
                    color = inkSoft, fontSize = 11.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        item {
            Row(
                Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both word counts go through formatWords, while the counts in the next row are
                // shown as raw integers.
                StatCard("累计字数", formatWords(stats.totalWords), "删除作品后也保留", Modifier.weight(1f))
                StatCard("今日字数", formatWords(stats.todayWords), "累计输入", Modifier.weight(1f))
            }
        }
        item {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The two card rows split their width evenly, because each card gets weight 1
                // inside its row.
                StatCard("章节数", "${stats.totalChapters}", "轻小说本永久保留", Modifier.weight(1f))
                StatCard("作品", "${stats.books}", "保留已删作品余额", Modifier.weight(1f))
            }
        }
        item {
            Column(
                Modifier.padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(cardWhite).padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "近 7 天", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // Tapping a chip only rewrites mode, which recomposes the chart with the other
                    // series; the underlying stats stay the same.
                    SegChip("字数", mode == "words") { mode = "words" }
                    Spacer(Modifier.width(6.dp))
                    SegChip("浏览", mode == "views") { mode = "views" }
                }
                Spacer(Modifier.height(10.dp))
                // The whole chart list and the current mode are handed over; the choice of field
                // per day is made inside TrendChart.
                TrendChart(stats.daily, mode)
            }
        }
        item {
            Text(
                "作品排行 · 按章节浏览", color = inkSoft, fontSize = 11.sp,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
            )
        }
        // With no stats at all the empty Stats() gives an empty list, so the branch below only has
        // to check emptiness.
        val top = stats.topChapters
        // With no view records, one centered placeholder item stands in for the whole ranking.
        if (top.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(vertical = 22.dp), contentAlignment = Alignment.Center) {
                    Text("暂无浏览记录，阅读几章之后回来看看", color = inkSoft, fontSize = 11.sp)
                }
            }
        } else {
            // The index is ignored; rows appear in the order the list already has, so any ranking
            // comes from how it was built.
            itemsIndexed(top) { _, it ->
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 3.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)).background(cardWhite)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            it.book, color = ink, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                        )
                        // The second line joins the chapter and a read count; a count of exactly 1
                        // gets its own wording instead of the numbered form.
                        Text(
                            "${chapterTitle(it.no, it.title)} · ${if (it.pv == 1) "阅读过" else "读过 ${it.pv} 遍"}",
                            color = inkSoft, fontSize = 10.sp, maxLines = 1,
                        )
                    }
                    // The badge repeats the raw page count on a faint brand-tinted pill.
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(brand.copy(alpha = 0.10f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text("浏览 ${it.pv}", color = brand, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * A fixed card layout of title, large value and a subtitle capped at two lines; the caller's
 * modifier comes first, so its weight applies before the clip and padding.
 */
@Composable
private fun StatCard(title: String, value: String, sub: String, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(cardWhite).padding(14.dp)) {
        Text(title, color = inkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        Spacer(Modifier.height(2.dp))
        Text(sub, color = inkSoft, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 2)
    }
}

/**
 * The selected chip gets white text on a solid brand background, the other one brand text on a
 * faint tint, and the whole padded pill is clickable.
 */
@Composable
private fun SegChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) Color.White else brand,
        fontSize = 11.sp,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) brand else brand.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Draws one column per day, bottom-aligned in a 150dp row, with a value label, a bar and the day's
 * date.
 */
@Composable
private fun TrendChart(daily: List<DailyPoint>, mode: String) {
    // Returning early here means the scaling below never runs on an empty list.
    if (daily.isEmpty()) {
        Text("暂无数据", color = inkSoft, fontSize = 12.sp, modifier = Modifier.padding(vertical = 24.dp))
        return
    }
    // The series is picked once per composition, so values[idx] lines up with daily[idx] in the
    // loop.
    val values = daily.map { if (mode == "words") it.words.toFloat() else it.uv.toFloat() }
    // Flooring at 1 keeps the division below defined when every value is zero; then max is 1 and
    // every bar gets the 4dp minimum.
    val max = (values.maxOrNull() ?: 1f).coerceAtLeast(1f)
    Row(
        Modifier.fillMaxWidth().height(150.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Columns are a fixed 36dp wide and spread by SpaceBetween, so the chart is sized for a
        // short series like the seven days it is labeled with.
        daily.forEachIndexed { idx, point ->
            val v = values[idx]
            Column(
                Modifier.width(36.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // * 柱子上方显示数值，零值留空
                Text(
                    if (v <= 0) "" else if (mode == "words") formatWords(v.toLong()) else "${v.toInt()}",
                    color = inkSoft,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
                // A zero day has an empty label above it, but this gap still keeps its bar on the
                // same baseline as the others.
                Spacer(Modifier.height(3.dp))
                // Scaled linearly from a 4dp floor up to 96dp, for example v 500 with max 2000
                // gives 4 + 92 × 0.25 = 27dp, and the busiest day always reaches 96dp.
                val barHeight = (4 + 92 * (v / max)).dp
                // Zero days get a flat gradient in the line color as a placeholder stub; other
                // bars fade from solid brand to 55% alpha.
                Box(
                    Modifier.width(16.dp).height(barHeight)
                        .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                        .background(
                            if (v <= 0) Brush.verticalGradient(listOf(line, line))
                            else Brush.verticalGradient(listOf(brand, brand.copy(alpha = 0.55f)))
                        )
                )
                Spacer(Modifier.height(6.dp))
                // The date string is shown exactly as DailyPoint stores it, with no formatting
                // here.
                Text(point.date, color = inkSoft, fontSize = 9.sp)
            }
        }
    }
}
