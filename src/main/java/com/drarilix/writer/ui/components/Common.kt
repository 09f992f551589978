/*
 * Shared Compose pieces for the writer screens: a gradient cover tile, pill-shaped chips and
 * buttons, a section header with an accent bar, a stat tile, an empty-state placeholder, and a
 * book list row. BookMiniCard builds on CoverBox and StatusChip and turns a BookCard's fields into
 * a cover, a status badge and two summary lines. Colors come from theme values and parseColor.
 * None of these functions hold state, so each draws only from its arguments.
 */
package com.drarilix.writer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.writer.data.BookCard
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line
import com.drarilix.writer.ui.theme.parseColor

/** 封面方块：渐变背景 + 书名 + 顶部一道微光。titleSize 由调用方按用途指定。 */
@Composable
fun CoverBox(
  title: String, from: String?, to: String?, modifier: Modifier = Modifier,
  corner: Dp = 10.dp, titleSize: TextUnit = 14.sp,
) {
  // clip comes before background so the gradient is cut to the rounded corners. When to is null,
  // both gradient stops are parseColor(from), so the cover is one flat color.
  Box(
    modifier
      .clip(RoundedCornerShape(corner))
      .background(Brush.linearGradient(listOf(parseColor(from), parseColor(to ?: from)))),
    contentAlignment = Alignment.TopStart,
  ) {
    // 顶部一道细线微光，让封面不那么平
    Box(Modifier.padding(6.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(.30f)))
    // Both children sit at TopStart. The highlight is inset 6dp and the text column is padded 12dp
    // vertically, so the title starts just below the line.
    Column(Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
      // Line height scales with titleSize: the default 14sp gives 18.9sp, and BookMiniCard's 11sp
      // gives 14.85sp. Titles longer than three lines end in an ellipsis.
      Text(
        title, color = Color.White, fontSize = titleSize, fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif, lineHeight = titleSize * 1.35f,
        overflow = TextOverflow.Ellipsis, maxLines = 3,
      )
      Spacer(Modifier.height(6.dp))
      Text("川途", color = Color.White.copy(.62f), fontSize = 9.sp)
    }
  }
}

@Composable
fun StatusChip(text: String, tint: Color, modifier: Modifier = Modifier) {
  // RoundedCornerShape(50) is 50 percent, so both ends are fully round at any height. Padding
  // comes after background, so the padded area is tinted with the 12% alpha fill while the text
  // keeps the full tint.
  Text(
    text, modifier = modifier
      .clip(RoundedCornerShape(50))
      .background(tint.copy(.12f))
      .padding(horizontal = 8.dp, vertical = 3.dp),
    color = tint, fontSize = 10.sp, fontWeight = FontWeight.Medium,
  )
}

/** 小节标题 */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
  Row(
    modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A 3×15dp brand-colored accent bar with slightly rounded corners.
    Box(Modifier.size(3.dp, 15.dp).clip(RoundedCornerShape(2.dp)).background(brand))
    Spacer(Modifier.width(8.dp))
    Text(title, color = ink, style = MaterialTheme.typography.titleMedium)
    // The weighted spacer takes all the remaining width, which pushes trailing to the right edge.
    // When trailing is null, nothing is drawn there.
    Spacer(Modifier.weight(1f))
    trailing?.invoke()
  }
}

@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier, sub: String? = null) {
  Column(modifier) {
    Text(value, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
    Spacer(Modifier.height(2.dp))
    Text(label, color = inkSoft, fontSize = 11.sp)
    // The extra line is added whenever sub is non-null, so an empty string still adds an empty
    // row.
    if (sub != null) Text(sub, color = inkSoft.copy(.8f), fontSize = 10.sp)
  }
}

/** 空态插画（用一个"笔"字占位 + 文案 + 可选操作） */
@Composable
fun EmptyState(title: String, desc: String, action: (@Composable () -> Unit)? = null) {
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The placeholder glyph is drawn in the light line color, so it reads as an illustration
    // rather than as text.
    Text("笔", color = line, fontSize = 40.sp, fontFamily = FontFamily.Serif)
    Spacer(Modifier.height(12.dp))
    Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(6.dp))
    Text(desc, color = inkSoft, fontSize = 12.sp, lineHeight = 19.sp)
    // The spacer is added only together with the action, so no gap is left when there is no
    // action.
    if (action != null) { Spacer(Modifier.height(16.dp)); action() }
  }
}

/** 纯 Text 按钮（实色） */
@Composable
fun GreenPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // clickable sits after clip, so the ripple stays inside the pill. It sits before padding, so the
  // whole padded area responds to taps.
  Text(
    text, modifier = modifier
      .clip(RoundedCornerShape(50))
      .background(brand)
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 7.dp),
    color = Color.White, fontSize = 13.sp,
  )
}

@Composable
fun OutlinePill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // This has the same shape and hit area as GreenPill, but with a cardWhite fill and inkSoft text.
  Text(
    text, modifier = modifier
      .clip(RoundedCornerShape(50))
      .background(cardWhite)
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 7.dp),
    color = inkSoft, fontSize = 13.sp,
  )
}

@Composable
fun BookMiniCard(book: BookCard, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The cover has a fixed 64×88dp size, and its title is shrunk to 11sp so it fits.
    CoverBox(book.title, book.coverFrom, book.coverTo, Modifier.size(64.dp, 88.dp),
      titleSize = 11.sp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f, fill = false) lets the title shrink to leave room for the chip without
        // stretching. A long title is cut to one line with an ellipsis.
        Text(
          book.title, modifier = Modifier.weight(1f, fill = false),
          color = ink, style = MaterialTheme.typography.titleMedium,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(6.dp))
        // The first matching branch wins. With signed 1 and online false, the chip shows 已签约. With
        // signed 0 and online true, it shows 已上架.
        when {
          book.signed == 1 -> StatusChip("已签约", brand)
          book.online -> StatusChip("已上架", brand)
          else -> StatusChip("未上架", inkSoft)
        }
      }
      Spacer(Modifier.height(4.dp))
      Text(
        "${book.chapters} 章 · ${book.wordsText} · ${book.readers} 人阅读",
        color = inkSoft, fontSize = 11.5.sp,
      )
      Spacer(Modifier.height(6.dp))
      // Any latestNo of zero or less shows 还没有章节. A null latestTitle becomes empty, so latestNo 12
      // gives "最新：第12章 " with a trailing space.
      val updateText = if (book.latestNo > 0)
        "最新：第${book.latestNo}章 ${book.latestTitle ?: ""}" else "还没有章节"
      Text(
        updateText, color = inkSoft, fontSize = 11.5.sp, maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
