/*
 * Renders one book as a horizontal card: a fixed-size cover on the left, then a column holding the
 * title, a subtitle line, a row of status chips and a row of three stats. Every value comes
 * straight from the BookCard passed in, and nothing is stored or changed.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarilix.writer.data.BookCard
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.components.CoverBox
import com.drarilix.writer.ui.components.StatusChip
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.gold
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft

// Header item of the book list: cover, title, subtitle, status chips and stats.
@Composable
internal fun LazyItemScope.BookCardItem(book: BookCard) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 18.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CoverBox(book.title, book.coverFrom, book.coverTo, Modifier.size(width = 96.dp, height = 132.dp), titleSize = 15.sp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column all the width left after the 96dp cover and 14dp spacer, so
        // a long title wraps and ellipsizes inside the card instead of pushing past the edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(book.title, color = ink, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            // Falls back to the category when the subtitle is missing or blank
            Text(book.subtitle.orEmpty().ifBlank { book.category.orEmpty() }, color = inkSoft, overflow = TextOverflow.Ellipsis, maxLines = 2, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The signed chip appears only when signed is exactly 1, so 0, 2 or any other
                // value hides it.
                if (book.signed == 1) StatusChip("已签约", gold)
                // One flag picks both the label and the colour: true uses brand, false uses
                // inkSoft.
                StatusChip(if (book.online) "已上架" else "未上架", if (book.online) brand else inkSoft)
                // Only a null status falls back to the default label; an empty string is shown as
                // an empty chip.
                StatusChip(book.status ?: "连载中", inkSoft)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                MiniStat(book.chapters.toString(), "章节")
                // Only the word count goes through formatWords; chapters and readers are shown as
                // plain integers.
                MiniStat(formatWords(book.words), "字数")
                MiniStat(book.readers.toString(), "阅读人数")
            }
        }
    }
}
