/*
 * Renders an editor for one chapter of a book, backed by the WriterViewModel for loading, saving,
 * drafts and toasts. When chapterNo is above 0 it loads the chapter and checks whether a newer
 * local draft exists; when chapterNo is 0 it starts a blank chapter. Edits to title or content set
 * dirty, and both the autosave collector and leave() route through persist. persist writes a local
 * draft before calling saveChapter. On success it adopts the returned number and published flag
 * and clears drafts; on failure the local draft is kept. The saving flag makes any persist call
 * that arrives during a save return false at once.
 */
package com.drarilix.writer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line
import com.drarilix.writer.ui.theme.paper

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Counts every non-whitespace character and shows it as the 字 count, so "ab c\n" gives 3 and an
 * empty or all-space string gives 0.
 */
private fun countWords(text: String): Int = text.count { !it.isWhitespace() }

@Composable
fun EditorScreen(vm: WriterViewModel, bookId: String, chapterNo: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at chapterNo but is replaced by the number saveChapter returns, so a new chapter (0)
    // gets its real number after its first successful save and later saves target that number.
    val noState = remember { mutableIntStateOf(chapterNo) }
    var no by noState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    val publishedState = remember { mutableStateOf(false) }
    var published by publishedState
    // Set only by the two text fields' onValueChange and by restoring a draft, and cleared only by
    // a successful persist of the current text; it drives both autosave and leave().
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // Keeps autosave from starting until the load branch has filled the fields.
    var loaded by remember { mutableStateOf(false) }
    val stateTextState = remember { mutableStateOf("") }
    var stateText by stateTextState
    // 冲突检测：本地草稿比云端更新时，询问是否恢复
    var pendingDraft by remember { mutableStateOf<String?>(null) }

    // Read from vm.books.value when this composes; only its title is used, and if it is missing
    // the top bar shows 写章节 instead.
    val book = vm.books.value.firstOrNull { it.id == bookId }
    val words = countWords(content)

    /** 保存/发布章节，返回是否落到云端。 */
    suspend fun persist(publish: Boolean, silent: Boolean): Boolean = persistEditor(
        vm, bookId, savingState, contentState, stateTextState, noState, titleState, publishedState, dirtyState,
        publishNow = publish, toastOnSuccess = !silent,
    )

    /** 离开编辑：有未保存内容先静默保存再返回。 */
    fun leave() {
        if (saving) return
        // Exits without saving when nothing changed, or when title and content are both blank even
        // though dirty is set.
        if (!dirty || (title.isBlank() && content.isBlank())) { onBack(); return }
        // onBack runs after persist whatever its result; a failed silent save leaves only the
        // local draft.
        scope.launch {
            persist(publish = false, silent = true)
            onBack()
        }
    }

    // 加载章节（no>0）或准备新建（no=0）
    LaunchedEffect(chapterNo) {
        if (chapterNo > 0) {
            stateText = "加载中…"
            val ch = vm.loadChapter(bookId, chapterNo)
            if (ch != null) {
                no = ch.no; title = ch.title; content = ch.content
                published = ch.published == 1
            }
            val local = vm.prefs.draftContent(bookId, chapterNo)
            val localAt = vm.prefs.draftAt(bookId, chapterNo)
            // Scales the server's updatedAt by 1000 before comparing it with draftAt. If the
            // chapter failed to load, serverAt is 0, so any positive draft timestamp counts as
            // newer.
            val serverAt = (ch?.updatedAt ?: 0L) * 1000
            // Example: updatedAt 100 gives serverAt 100000, so a draft stamped 100500 whose text
            // differs from the loaded content is offered, while one stamped 99000 is not.
            if (!local.isNullOrBlank() && local != content && localAt > serverAt) {
                // A non-null value shows the recovery dialog. Restoring sets content and dirty so
                // autosave uploads it, and clears the draft under chapterNo; ignoring only hides
                // the dialog.
                pendingDraft = local
            }
            // If loading failed, published stays false and the status reads 草稿.
            stateText = if (published) "已发布" else "草稿"
            loaded = true
        } else {
            stateText = "新章节"
            loaded = true
        }
    }

    // 自动保存（仅初始化完成后、有改动才保存）
    LaunchedEffect(loaded) {
        if (!loaded) return@LaunchedEffect
        // Each edit emits a new triple; collectLatest cancels the block for an older one, but a save
        // already started runs on under NonCancellable, keeping its chapter number, before the
        // next block saves the newer text. A successful save of the current text sets dirty to
        // false, which emits a triple that does nothing, so saving does not loop.
        snapshotFlow { Triple(title, content, dirty) }.collectLatest { (_, _, d) ->
            if (d) withContext(NonCancellable) { persist(publish = false, silent = true) }
        }
    }

    // 返回：有未保存内容先自动保存
    BackHandler { leave() }

    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding().imePadding(),
    ) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the same save-then-leave path as the system back gesture.
            IconButton(onClick = { leave() }) {
                Icon(Icons.Filled.ArrowBack, null, tint = ink)
            }
            Column(Modifier.weight(1f)) {
                Text(book?.title ?: "写章节", color = ink, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The chapter number is left out while no is still 0, that is, before a new
                // chapter's first successful save.
                val numPart = if (no > 0) "第 $no 章 · " else ""
                // The status text is shown in inkSoft when it contains 失败 or 异常, and in brand
                // colour otherwise.
                Text(numPart + stateText, fontSize = 10.5.sp,
                    color = if (stateText.contains("失败") || stateText.contains("异常")) inkSoft else brand)
            }
            if (saving) {
                CircularProgressIndicator(Modifier.size(16.dp), color = brand, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            // A manual save with silent = false, so vm.saveChapter is told not to run silently.
            TextButton(onClick = { scope.launch {
                persist(publish = false, silent = false) } }) { Text("保存") }
            // Leaves the screen only when persist reports that the chapter reached the server; an
            // empty body or a failed save keeps the editor open.
            Button(onClick = { scope.launch {
                if (persist(publish = true, silent = false)) onBack()
            } }, shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = brand),
                modifier = Modifier.padding(end = 10.dp)) { Text("发布") }
        }

        // 章节标题
        TextField(
            value = title, onValueChange = { title = it; dirty = true },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
            placeholder = { Text("章节标题", color = inkSoft) },
            singleLine = true,
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, cursorColor = brand),
        )
        // A 1dp line drawn between the title and body fields.
        Box(Modifier.fillMaxWidth().padding(horizontal = 22.dp).height(1.dp).background(line))

        // 正文
        TextField(
            value = content, onValueChange = { content = it; dirty = true },
            modifier = Modifier.fillMaxWidth().weight(1f),
            textStyle = TextStyle(color = ink, fontSize = 16.sp, lineHeight = 29.sp, fontFamily = FontFamily.Serif),
            placeholder = { Text("在这里开始写正文…", color = inkSoft) },
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, cursorColor = brand),
        )

        // 底栏
        Row(
            Modifier.fillMaxWidth().background(cardWhite).navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // words is recomputed from content on every recomposition, so it follows each
                // keystroke.
                Text("$words 字", color = ink, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                // The hint depends on published, which is only updated by a load or a successful
                // save, not by typing.
                Text(if (published) "已发布章节，修改后会同步更新" else "草稿状态，发布后读者可见", color = inkSoft, fontSize = 10.5.sp)
            }
            Box(Modifier.clip(RoundedCornerShape(50)).background(brand.copy(alpha = 0.1f)).padding(horizontal = 12.dp, vertical = 5.dp)) {
                // This badge is fixed text and is shown whether or not a save is running or has
                // failed.
                Text("自动保存已开启", color = brand, fontSize = 10.5.sp)
            }
        }
    }

    // 草稿冲突恢复
    pendingDraft?.let { d ->
        AlertDialog(
            onDismissRequest = { pendingDraft = null },
            title = { Text("发现更新的本地草稿", fontWeight = FontWeight.Bold) },
            text = { Text("这台设备上有一份比云端更新的草稿（约 ${countWords(d)} 字），要恢复吗？", fontSize = 13.sp, lineHeight = 20.sp) },
            confirmButton = { TextButton(onClick = { content = d; dirty = true; vm.prefs.clearDraft(bookId, chapterNo); pendingDraft = null }) { Text("恢复") } },
            dismissButton = { TextButton(onClick = { pendingDraft = null }) { Text("忽略") } },
            containerColor = cardWhite,
        )
    }
}

/**
 * Saves or publishes the chapter held in these states, and returns whether it reached the server.
 * EditorScreen's persist and the editor helpers all save through it. On success the number and
 * published flag are adopted, dirty stays set only if the title or content changed while it ran,
 * and the drafts under 0 and the number are cleared; on failure the local draft stays.
 */
internal suspend fun persistEditor(
    vm: WriterViewModel,
    bookId: String,
    savingState: MutableState<Boolean>,
    contentState: MutableState<String>,
    stateTextState: MutableState<String>,
    noState: MutableIntState,
    titleState: MutableState<String>,
    publishedState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
    publishNow: Boolean,
    toastOnSuccess: Boolean,
): Boolean {
    // A save is already running, so this call reports failure rather than starting a second save.
    if (savingState.value) return false
    // Only publishing requires at least one non-whitespace character; a plain save of empty
    // content still goes through.
    if (publishNow && countWords(contentState.value) < 1) {
        vm.toast("正文还是空的，写点内容再发布"); return false
    }
    savingState.value = true; stateTextState.value = "保存中…"
    // The draft is stored before the network call, so a failed save still leaves the text on the
    // device for the conflict check on the next load.
    vm.prefs.saveDraft(bookId, noState.intValue, titleState.value, contentState.value)        // 先存一份本地草稿
    val sent = titleState.value to contentState.value
    val r = vm.saveChapter(bookId, noState.intValue, titleState.value.trim(), contentState.value, publishNow, silent = !toastOnSuccess)
    if (r != null) {
        noState.intValue = r.no; publishedState.value = r.published == 1; dirtyState.value = (titleState.value to contentState.value) != sent
        // Both slots are cleared because a new chapter's draft was stored under no = 0 before the
        // server assigned r.no.
        vm.prefs.clearDraft(bookId, 0); vm.prefs.clearDraft(bookId, r.no)
        stateTextState.value = if (publishedState.value) "已发布" else "已保存"
    } else stateTextState.value = "未保存，已暂存本地"
    savingState.value = false
    return r != null
}
