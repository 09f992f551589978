package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.drarilix.writer.data.MessageItem
import com.drarilix.writer.ui.components.StatusChip
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.gold
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessagesScreen(vm: WriterViewModel) {
    val messages by vm.messagesList.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshMessages() }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "消息",
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                if (unread > 0) {
                    Text(
                        "全部已读",
                        modifier = Modifier.clickable { scope.launch { vm.markRead(null) } },
                        color = brand,
                        fontSize = 12.sp
                    )
                }
            }
        }
        if (messages.isEmpty()) {
            item {
                Text(
                    "暂无消息",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    color = line,
                    fontSize = 13.sp
                )
            }
        } else {
            items(messages, key = { it.id }) { msg ->
                MessageCard(msg) { scope.launch { vm.markRead(msg.id) } }
            }
        }
    }
}

@Composable
private fun MessageCard(msg: MessageItem, onClick: () -> Unit) {
    val time = rememberTime(msg.createdAt)
    val unread = msg.read == 0
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cardWhite)
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Chip colour depends on the message category
            StatusChip(
                msg.type.ifBlank { "系统" },
                when (msg.type) {
                    "审核提醒" -> gold
                    "作品通知" -> brand
                    else -> inkSoft
                }
            )
            Spacer(Modifier.width(8.dp))
            Text(
                msg.title,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            if (unread) {
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(brand)
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(time, color = line, fontSize = 10.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(msg.body, color = inkSoft, fontSize = 12.5.sp, lineHeight = 19.sp)
    }
}

// Formats a timestamp in seconds; non-positive values give an empty string
@Composable
private fun rememberTime(seconds: Long): String {
    if (seconds <= 0L) return ""
    return remember(seconds) {
        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(1000 * seconds))
    }
}
