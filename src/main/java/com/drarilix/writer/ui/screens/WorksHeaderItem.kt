/*
 * Draws the header row of a lazy list, with a fixed title and the given date on the left and the
 * user's nickname and days-created count on the right. It holds the State objects, not their
 * values, and reads them inside invoke, so the row recomposes whenever the user or summary
 * changes.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.writer.data.Summary
import com.drarilix.writer.data.WriterUser
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft

internal class WorksHeaderItem(
    private val today: String,
    private val userState: State<WriterUser?>,
    private val summaryState: State<Summary>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets this column take all the width the right column leaves, which pushes
            // the nickname block to the end edge.
            Column(Modifier.weight(1f)) {
                Text("作家中心", color = ink, style = MaterialTheme.typography.headlineMedium)
                Text(today, color = inkSoft, fontSize = 11.sp, letterSpacing = 0.6.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // A null user falls back to a fixed label, so the header still renders before a
                // user is loaded.
                val nick = userState.value?.nickname ?: "写作者"
                Text(nick, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("已创作 ${summaryState.value.days} 天", color = inkSoft, fontSize = 11.sp)
            }
        }
    }

}
