/*
 * Shows a form for creating a book or editing an existing book's details, and lets an existing
 * book be deleted. BookEditScreen keeps every field in remembered state. That state is seeded from
 * the view model's cached book list, or from vm.loadBook when the book is not cached. Field and
 * ChoiceChip only display values and pass edits back through callbacks. Saving and deleting run in
 * a coroutine scope tied to this composition; on a non-null result they show a toast, then call
 * onBack (onDeleted after a delete). A blank bookId marks a new book throughout: it hides deletion
 * and is passed to saveBook as an empty id.
 */
package com.drarilix.writer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.BOOK_STATUS
import com.drarilix.writer.data.CATEGORIES
import com.drarilix.writer.data.COVER_SWATCHES
import com.drarilix.writer.ui.theme.Brand
import com.drarilix.writer.ui.theme.CardWhite
import com.drarilix.writer.ui.theme.Ink
import com.drarilix.writer.ui.theme.InkSoft
import com.drarilix.writer.ui.theme.Line
import com.drarilix.writer.ui.theme.Paper

import kotlinx.coroutines.launch

/**
 * onBack is reached from the header arrow, the system back gesture, and after a successful save;
 * onDeleted after a successful delete, so the caller decides where each of these leads.
 */
@Composable
fun BookEditScreen(vm: WriterViewModel, bookId: String, onBack: () -> Unit, onDeleted: () -> Unit = onBack) {
    val scope = rememberCoroutineScope()
    // When no cached book matches, existing is null and the form starts from defaults until the
    // LaunchedEffect below fills it in.
    val existing = vm.books.value.find { it.id == bookId }
    // isNew depends only on the id, not on the lookup, so a non-blank id missing from the cache is
    // still treated as an edit.
    val isNew = bookId.isBlank()

    // remember has no keys, so these initial values are read on first composition only, and later
    // changes to vm.books never overwrite what the user has typed.
    var title by remember { mutableStateOf(existing?.title ?: "") }
    var subtitle by remember { mutableStateOf(existing?.subtitle ?: "") }
    var description by remember { mutableStateOf(existing?.description ?: "") }
    // The defaults take the first entry of CATEGORIES and BOOK_STATUS, so both lists must be
    // non-empty because first() throws on an empty list.
    var category by remember { mutableStateOf(existing?.category ?: CATEGORIES.first()) }
    var status by remember { mutableStateOf(existing?.status ?: BOOK_STATUS.first()) }
    // Tags are edited as one string joined with the full-width comma. Saving splits on both comma
    // forms, so typing "都市, 职场，成长" yields three tags.
    var tags by remember { mutableStateOf(existing?.tagList?.joinToString("，") ?: "") }
    // The swatch is matched on its first colour only. With no match, indexOfFirst gives -1 and the
    // index falls back to 0, so COVER_SWATCHES[swatch] at save time stays in range.
    var swatch by remember {
        mutableStateOf(
            COVER_SWATCHES.indexOfFirst { it.first == existing?.coverFrom }.let { if (it >= 0) it else 0 }
        )
    }
    // saving blocks a second submit and disables the button, and confirmDelete controls whether
    // the dialog is shown.
    var saving by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // A book that is not in the cached list yet is loaded and fills the form.
    LaunchedEffect(bookId) {
        // This runs only for a non-blank id missing from the cache, and again whenever bookId
        // changes. If loadBook returns null or has no book, the fields keep their defaults.
        if (!isNew && existing == null) {
            vm.loadBook(bookId)?.book?.let {
                title = it.title
                subtitle = it.subtitle ?: ""
                description = it.description ?: ""
                category = it.category ?: CATEGORIES.first()
                status = it.status ?: BOOK_STATUS.first()
                tags = it.tagList.joinToString("，")
                swatch = COVER_SWATCHES.indexOfFirst { s -> s.first == it.coverFrom }
                    .let { i -> if (i >= 0) i else 0 }
            }
        }
    }

    // Routes the system back gesture to the same onBack as the header arrow, rather than the
    // default back handling.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(Paper).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = Ink) }
            Text(
                if (isNew) "新建作品" else "作品设置",
                modifier = Modifier.weight(1f),
                color = Ink,
                style = MaterialTheme.typography.titleMedium,
            )
            // Both this header button and the one at the bottom only open the confirmation dialog;
            // deletion itself happens in the dialog.
            if (!isNew) {
                TextButton(onClick = { confirmDelete = true }) {
                    Text("删除", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        }

        // weight(1f) gives the scrolling form all the height below the header, so the header stays
        // fixed while the fields scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
        ) {
            Spacer(Modifier.height(6.dp))
            Field("作品名称", title, { title = it }, placeholder = "30 字以内")
            Spacer(Modifier.height(12.dp))
            Field("一句话简介", subtitle, { subtitle = it }, placeholder = "可选，展示在书城卡片上")
            Spacer(Modifier.height(12.dp))
            Field("作品简介", description, { description = it }, placeholder = "讲讲这个故事", singleLine = false, minLines = 4)

            Spacer(Modifier.height(18.dp))
            Text("分类", fontSize = 12.sp, color = InkSoft)
            Spacer(Modifier.height(8.dp))
            // Categories scroll sideways so that any number of chips fits; the status row below
            // does not scroll.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is plain string equality against the current category, so exactly one
                // chip is highlighted when category is one of CATEGORIES.
                CATEGORIES.forEach { c ->
                    ChoiceChip(c, sel = c == category) { category = c }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("连载状态", fontSize = 12.sp, color = InkSoft)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BOOK_STATUS.forEach { s -> ChoiceChip(s, sel = s == status) { status = s } }
            }

            Spacer(Modifier.height(16.dp))
            Field("标签", tags, { tags = it }, placeholder = "用逗号分隔，如：都市，职场，成长")

            Spacer(Modifier.height(18.dp))
            Text("封面色", fontSize = 12.sp, color = InkSoft)
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each swatch is a pair of colour strings drawn as a diagonal gradient. parseColor
                // throws IllegalArgumentException for a string it cannot parse. The selected
                // circle gets a 2 dp Brand border, and the others get 1 dp Line.
                COVER_SWATCHES.forEachIndexed { i, s ->
                    Box(
                        Modifier.size(44.dp).clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(android.graphics.Color.parseColor(s.first)),
                                        Color(android.graphics.Color.parseColor(s.second)),
                                    )
                                )
                            )
                            .then(
                                if (swatch == i) Modifier.border(2.dp, Brand, CircleShape)
                                else Modifier.border(1.dp, Line, CircleShape)
                            )
                            .clickable { swatch = i },
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            // A blank title shows a toast and stops before the saving check, so an empty form
            // never launches a save.
            Button(
                onClick = {
                    if (title.isBlank()) { vm.toast("请填写作品名称"); return@Button }
                    if (saving) return@Button
                    val (from, to) = COVER_SWATCHES[swatch]
                    scope.launch {
                        saving = true
                        // A blank id lets saveBook create a new book. Tags are trimmed and empties
                        // dropped, so " a,,b，" is sent as "a,b".
                        vm.saveBook(mapOf(
                            "id" to bookId,
                            "title" to title, "subtitle" to subtitle, "description" to description,
                            "category" to category, "status" to status,
                            "coverFrom" to from, "coverTo" to to,
                            "tags" to tags.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(","),
                        ))?.let {
                            // These run only when saveBook returns non-null. Otherwise the screen
                            // stays open with its edits intact.
                            vm.toast(if (bookId.isBlank()) "作品已创建" else "已保存")
                            onBack()
                        }
                        // Runs whether or not the save returned a result, which re-enables the
                        // button so the user can retry.
                        saving = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !saving,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = Brand),
            ) { Text(if (saving) "保存中…" else if (isNew) "创建作品" else "保存修改", fontSize = 15.sp) }
            // A second delete entry at the end of the form, shown only when editing an existing
            // book.
            if (!isNew) {
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("删除作品", color = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }

    // The dialog is drawn outside the Column so it overlays the whole screen, and it quotes the
    // current, possibly edited, title.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog closes before deleteBook is awaited. On a null result the
                        // user stays on this screen, and nothing else happens.
                        confirmDelete = false
                        vm.deleteBook(bookId)?.let { vm.toast("作品已删除"); onDeleted() }
                    }
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删除作品？") },
            text = { Text("《$title》及全部章节将被永久删除，读者将无法再阅读。", fontSize = 13.sp, lineHeight = 20.sp) },
            containerColor = CardWhite,
        )
    }
}

/**
 * A stateless text field: value and onChange come from the caller. Single-line fields set the
 * keyboard action to Next to move focus forward, while multi-line fields keep Default.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        placeholder = { Text(placeholder, color = Line, fontSize = 13.sp) },
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(imeAction = if (singleLine) ImeAction.Next else ImeAction.Default),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = CardWhite, unfocusedContainerColor = CardWhite,
            cursorColor = Brand, focusedBorderColor = Brand.copy(alpha = 0.5f), unfocusedBorderColor = Line,
        ),
    )
}

/**
 * A pill-shaped selectable label. Clipping comes before background so the fill is rounded, and
 * clickable comes before padding so the whole pill, padding included, responds to taps.
 */
@Composable
private fun ChoiceChip(text: String, sel: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (sel) Color.White else InkSoft,
        fontSize = 12.5.sp,
        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (sel) Brand else CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
