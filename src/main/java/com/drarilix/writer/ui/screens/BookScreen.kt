package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.BookDetailData
import com.drarilix.writer.data.ChapterItem
import com.drarilix.writer.ui.components.GreenPill
import com.drarilix.writer.ui.components.StatusChip
import com.drarilix.writer.ui.theme.Brand
import com.drarilix.writer.ui.theme.BrandSoft
import com.drarilix.writer.ui.theme.CardWhite
import com.drarilix.writer.ui.theme.Danger
import com.drarilix.writer.ui.theme.Gold
import com.drarilix.writer.ui.theme.Ink
import com.drarilix.writer.ui.theme.InkSoft
import com.drarilix.writer.ui.theme.Line
import com.drarilix.writer.ui.theme.Paper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 作品详情：顶栏、封面卡、签约卡、新建章节与章节列表；删除章节与申请签约均需二次确认。
 */
@Composable
fun BookScreen(
    vm: WriterViewModel,
    bookId: String,
    onBack: () -> Unit,
    onEditBook: (String) -> Unit,
    onOpenChapter: (String, Int?) -> Unit,
    onNewChapter: (String) -> Unit,
) {
    // 列表里的作品先立刻显示（无白屏）；详情拉取拿真章节
    val books by vm.books.collectAsStateWithLifecycle()
    // The book from the already-loaded list, or null when this id is not in it; it gives the top
    // bar a title while the detail request is still running.
    val cached = books.firstOrNull { it.id == bookId }
    // Stays null until the first successful loadBook; a later call that returns null leaves the
    // previous detail in place instead of clearing it.
    var detail by remember { mutableStateOf<BookDetailData?>(null) }
    // Starts true so the first frame shows the spinner rather than an empty chapter list.
    var loading by remember { mutableStateOf(true) }
    // 章节删除 / 申请签约二次确认（存状态供 AlertDialog 渲染）
    var showDeleteChapter by remember { mutableStateOf<ChapterItem?>(null) }
    // Raised by the contract card's apply button and cleared by either dialog button or by
    // dismissing the dialog.
    var showApply by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Shared by the resume effect, the refresh link and both dialogs; it wraps loadBook in the
    // loading flag and only replaces detail when the result is non-null.
    suspend fun reload() {
        loading = true
        vm.loadBook(bookId)?.let { detail = it }
        loading = false
    }
    // 每次回到前台时重新拉取详情
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { reload() } }

    // Detail wins over the cached list entry, so counts and contract state shown below come from
    // the latest fetch once one has succeeded.
    val book = detail?.book ?: cached
    // Chapters come only from the detail response; the cached list entry never supplies them.
    val chapters = detail?.chapters ?: emptyList()

    Column(Modifier.fillMaxSize().background(Paper)) {
        // 顶栏：返回 / 标题 / 编辑作品
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "返回") }
            Text(book?.title ?: "作品", color = Ink, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton(onClick = { onEditBook(bookId) }) { Icon(Icons.Outlined.Edit, "编辑作品") }
        }

        // The spinner covers the body until the first detail arrives: with a cached book, detail
        // null and loading true, the spinner shows; on a later refresh detail is non-null, so the
        // old list stays visible during the reload.
        if (book == null || (loading && detail == null)) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
            }
        } else {
            // Weight 1 lets the list take all height left under the top bar and scroll within it.
            LazyColumn(Modifier.weight(1f)) {
                item {
                    // 封面卡：状态 / 字数 / 章节数
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                        .clip(RoundedCornerShape(16.dp)).background(CardWhite)
                        .border(0.5.dp, Line, RoundedCornerShape(16.dp)).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A fixed placeholder cover tile; no image is loaded here.
                        Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(BrandSoft),
                            contentAlignment = Alignment.Center) {
                            Text("书", fontFamily = FontFamily.Serif, fontSize = 26.sp, color = Brand)
                        }
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(book.title, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(5.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Label and colour both come from the book model's online flag,
                                // so the chip follows whatever status the latest data carries.
                                StatusChip(if (book.online) "已上架" else "未上架", if (book.online) Brand else InkSoft)
                                Text("  ${book.words}字 · ${book.chapters}章",
                                    color = InkSoft, fontSize = 11.sp, maxLines = 1,
                                    modifier = Modifier.padding(start = 4.dp))
                            }
                        }
                    }
                }
                item {
                    // 统计行；点「刷新」重新拉取详情
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Repeats the word and chapter totals from the book model, not sums over
                        // the chapter list.
                        MiniStat("${book.words}", "字数")
                        Spacer(Modifier.width(24.dp))
                        MiniStat("${book.chapters}", "章节")
                        Spacer(Modifier.weight(1f))
                        // Runs the same reload as the resume effect, in the screen's coroutine
                        // scope.
                        Text("刷新", color = Brand, fontSize = 13.sp,
                            modifier = Modifier.clickable { scope.launch { reload() } })
                    }
                }
                item {
                    // 合同卡：驳回时显示后端给的原因
                    ContractCard(book.contractStatus, book.contractNote.orEmpty(), book.signed == 1, onApply = { showApply = true })
                }
                // The whole bordered row is the tap target for starting a chapter; only the book
                // id is passed on.
                item {
                    // 新建章节
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)).border(1.dp, Brand, RoundedCornerShape(12.dp))
                        .clickable { onNewChapter(bookId) }.background(CardWhite)
                        .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Add, null, tint = Brand, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("新建章节", color = Brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // In the empty state the hint area is also tappable and opens the same new-chapter
                // flow.
                if (chapters.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().clickable { onNewChapter(bookId) }.padding(top = 60.dp),
                            contentAlignment = Alignment.Center) {
                            Text("暂无章节，点「新建章节」从第 1 章写起", color = InkSoft, fontSize = 13.sp)
                        }
                    }
                } else {
                    // Chapter number is the item key, so numbers must be unique within one book's
                    // list for LazyColumn to accept them.
                    items(chapters, key = { it.no }) { ch ->
                        ChapterRow(ch,
                            onClick = { onOpenChapter(bookId, ch.no) },
                            onDelete = { showDeleteChapter = ch })
                    }
                }
                // Bottom padding so the last chapter row is not flush with the screen edge.
                item {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // 删除章节二次确认
    showDeleteChapter?.let { ch ->
        AlertDialog(onDismissRequest = { showDeleteChapter = null },
            title = { Text("删除章节") },
            text = { Text("第${ch.no}章 ${ch.title} 将被永久删除，无法恢复。", fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = { scope.launch { try { vm.deleteChapter(bookId, ch.no); reload() } catch (_: Exception) {}; showDeleteChapter = null } }) { Text("删除", color = Danger, fontWeight = FontWeight.SemiBold) } },
            dismissButton = { TextButton(onClick = { showDeleteChapter = null }) { Text("取消", color = InkSoft) } },
            containerColor = CardWhite)
    }
    // 申请签约二次确认
    if (showApply) {
        // This dialog closes as soon as the apply button is tapped, before the request runs; a
        // thrown error is swallowed and skips the reload, so the card keeps its old state.
        AlertDialog(onDismissRequest = { showApply = false },
            title = { Text("申请签约（需审核）", fontWeight = FontWeight.SemiBold) },
            text = { Text("提交后平台审核，通过方可签约，赠送并发+1 与 ¥300 模型额度(按量计费)。\n审核期间额度在签约生效时再发放，避免审核未过即生效。审核通过前已转发的章节收益结算普通分成月结。", color = InkSoft, fontSize = 13.sp, lineHeight = 20.sp) },
            confirmButton = { TextButton(onClick = { showApply = false; scope.launch { try { vm.applyContract(bookId); reload() } catch (_: Exception) {} } }) { Text("提交申请", color = Brand, fontWeight = FontWeight.SemiBold) } },
            dismissButton = { TextButton(onClick = { showApply = false }) { Text("取消", color = InkSoft) } },
            containerColor = CardWhite)
    }
}

/** The state-holder form of BookScreen's reload(), for the dialog actions that hold the states. */
internal suspend fun bookScreenReload(
    vm: WriterViewModel,
    bookId: String,
    loading: MutableState<Boolean>,
    detail: MutableState<BookDetailData?>,
) {
    loading.value = true
    vm.loadBook(bookId)?.let { detail.value = it }
    loading.value = false
}

/** 迷你统计：数值 + 标签 */
@Composable
internal fun MiniStat(value: String, label: String) {
    // Value above a smaller, softer label.
    Column {
        Text(value, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(label, color = InkSoft, fontSize = 10.sp)
    }
}

/**
 * 签约合同卡：按签约状态显示标题与说明，未签约或被驳回时提供申请按钮。
 */
@Composable
private fun ContractCard(status: String?, note: String, signed: Boolean, onApply: () -> Unit) {
    // Branch order matters: signed is tested first, so a signed book with status "rejected" still
    // gets the signed text and no button; a null or unknown status falls through to the plain
    // apply text.
    val (t, s, canApply) = when {
        signed || status == "approved" -> Triple("已签约", "作品已完成签约，可参与站内推荐与收益计划", false)
        status == "pending" -> Triple("签约审核中", "编辑部正在审核，结果会通过站内消息通知", false)
        // When the rejection note is blank a default message is shown; a re-apply is still
        // offered.
        status == "rejected" -> Triple("上次申请未通过", note.ifBlank { "编辑未填写原因，修改后可再次申请" }, true)
        else -> Triple("申请签约", "已发布 3 章且累计满 3000 字即可申请，签约后获得推荐位与收益资格", true)
    }
    // Only the signed/approved state gets the tinted background; every other state uses the plain
    // card colour.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (signed || status == "approved") BrandSoft else CardWhite)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The padding positions the single glyph inside the 36dp tile by hand instead of centring
        // it with a Box.
        Text("签", Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Paper)
            .padding(start = 9.dp, top = 6.dp),
            color = if (status == "rejected") Danger else Gold, fontFamily = FontFamily.Serif, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t, color = Ink, fontWeight = FontWeight.Medium, fontSize = 14.sp)
            Spacer(Modifier.height(3.dp))
            Text(s, color = InkSoft, fontSize = 11.5.sp, lineHeight = 17.sp)
        }
        // The button appears only for the rejected and not-yet-applied states, with the wording
        // changed for a retry.
        if (canApply) {
            Spacer(Modifier.width(8.dp))
            GreenPill(if (status == "rejected") "重新申请" else "申请", onApply)
        }
    }
}

/**
 * One chapter line: padded number, title or fallback title, published/draft chip, word count with
 * last-edit time, and a delete button that only hands the chapter back to the caller for
 * confirmation.
 */
@Composable
internal fun ChapterRow(chapter: ChapterItem, onClick: () -> Unit, onDelete: () -> Unit) {
    // Formatting is remembered per updatedAt value, so the formatter is rebuilt only when the
    // timestamp changes.
    val time = remember(chapter.updatedAt) {
        // updatedAt is in seconds and is scaled to milliseconds for Date; zero or negative yields
        // an empty string, which drops the time part from the metadata line.
        if (chapter.updatedAt <= 0) "" else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(chapter.updatedAt * 1000))
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 18.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Pads to three digits, so 7 becomes "007" while 1234 stays "1234" and may crowd the 34dp
        // column.
        Text(chapter.no.toString().padStart(3, '0'), color = Line, fontFamily = FontFamily.Monospace,
            fontSize = 11.sp, modifier = Modifier.width(34.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 无手写标题的章节用"第N章"兜底
                Text(chapter.title.ifBlank { "第${chapter.no}章" }, color = Ink, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                // Only a published value of exactly 1 shows as published; any other value is
                // labelled a draft.
                if (chapter.published == 1) StatusChip("已发布", Brand) else StatusChip("草稿", Gold)
            }
            Spacer(Modifier.height(2.dp))
            // With an empty time the line is just the word count, e.g. "1200 字"; otherwise " · "
            // and the time are appended.
            Text("${chapter.words} 字" + if (time.isBlank()) "" else " · $time", color = InkSoft, fontSize = 10.5.sp)
        }
        // Tapping delete does not remove anything here; the caller opens a confirmation dialog for
        // this chapter.
        IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "删除", tint = InkSoft, modifier = Modifier.size(18.dp)) }
    }
}
