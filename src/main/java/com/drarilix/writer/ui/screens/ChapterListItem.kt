/*
 * Renders one row of a ranked chapter list inside a lazy list, looking up the chapter by its
 * position in the list passed in. The row shows the rank, then the chapter title above its book
 * and view count, then a trailing reader count.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.writer.data.TopChapter
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line

class ChapterListItem(private val items: List<TopChapter>) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
                // index must be within items; an index past the end throws, so the lazy list's
                // item count should be items.size.
                val item = items[index]
                Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Rank number; the first three ranks use the brand colour
                    Text("${index + 1}", modifier = Modifier.width(26.dp), color = if (index < 3) brand else line, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    // weight(1f) gives this column the width left after the 26dp rank and the
                    // trailing count, so a long title is cut to one line.
                    Column(Modifier.weight(1f)) {
                        // A blank title falls back to the chapter number, so no = 5 shows 第5章.
                        Text(if (item.title.isBlank()) "第${item.no}章" else item.title, color = ink, fontSize = 13.5.sp, maxLines = 1)
                        Text("${item.book} · 阅读 ${item.pv} 次", color = inkSoft, fontSize = 10.5.sp)
                    }
                    // uv is shown in this trailing count, while pv appears in the subtitle.
                    Text("${item.uv} 人", color = inkSoft, fontSize = 12.sp)
                }
    }
}
