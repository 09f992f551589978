/*
 * The review centre for admins: the contract applications from vm.contracts, refreshed on entry,
 * each drawn by ContractItemContent with approve and reject actions while pending. Approving asks
 * for a confirmation, rejecting opens a dialog for the note; both send the review through the
 * view model, which refreshes the list and the works afterwards.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.ContractItem
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.components.CoverBox
import com.drarilix.writer.ui.components.GreenPill
import com.drarilix.writer.ui.components.OutlinePill
import com.drarilix.writer.ui.components.StatusChip
import com.drarilix.writer.ui.theme.Danger
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.gold
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.paper

/**
 * The screen's dialogs hang on three pieces of remembered state rather than on navigation:
 * approveTarget and rejectTarget hold the contract whose dialog is open, with null meaning no
 * dialog. rejectNote holds the text typed for a rejection. Being remember and not
 * rememberSaveable, all three reset when the composition is rebuilt.
 */
@Composable
fun AdminScreen(vm: WriterViewModel, onBack: () -> Unit) {
    // contracts is unwrapped with by, but loading stays the State object itself, and that State is
    // what EmptyStateItem receives.
    val contracts by vm.contracts.collectAsStateWithLifecycle()
    val loading = vm.loading.collectAsStateWithLifecycle()
    // The confirm actions launch the review in this scope. rememberCoroutineScope cancels it when
    // AdminScreen leaves the composition, so a review still running when the admin goes back is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    val approveTarget = remember { mutableStateOf<ContractItem?>(null) }
    val rejectTarget = remember { mutableStateOf<ContractItem?>(null) }
    val rejectNote = remember { mutableStateOf("") }
    // Keyed on Unit, the effect runs once each time the screen enters the composition, not on
    // every recomposition. Coming back to the review centre therefore fetches the list again.
    LaunchedEffect(Unit) { vm.refreshContracts() }

    Column(Modifier.fillMaxSize().background(paper).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = ink) }
            Text("审核中心", color = ink, style = MaterialTheme.typography.titleMedium)
        }
        // weight(1f) gives the list all the height left below the header row.
        LazyColumn(Modifier.weight(1f)) {
            // An empty list becomes a single placeholder item. Otherwise each row is keyed by
            // ContractIdSelector, and LazyColumn throws if two rows produce the same key.
            if (contracts.isEmpty()) item { EmptyStateItem(loading) }
            else items(contracts.size, key = { ContractIdSelector(contracts[it]) }) { i ->
                ContractItemContent(contracts, i, approveTarget, rejectTarget, rejectNote)
            }
        }
    }

    // The dialog is drawn outside the Column and shows for as long as approveTarget holds an item.
    // t is that item, so the title in the message and the contract passed to ConfirmApprove are
    // the ones tapped. Dismissing by tapping outside uses the same action as the cancel button.
    approveTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = CancelApprove(approveTarget),
            confirmButton = { TextButton(ConfirmApprove(scope, approveTarget, vm, t)) { Text("通过", color = brand) } },
            dismissButton = { TextButton(CancelApprove(approveTarget)) { Text("取消", color = inkSoft) } },
            title = { Text("通过签约申请？") },
            text = { Text("《${t.title}》将签约，作者会收到站内消息。", fontSize = 13.sp) },
            containerColor = cardWhite,
        )
    }
    // The note field edits rejectNote directly, and ConfirmReject receives that state together
    // with the target. Cancel, or tapping outside, runs CancelReject.
    rejectTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = CancelReject(rejectTarget),
            confirmButton = { TextButton(ConfirmReject(scope, rejectNote, rejectTarget, vm, t)) { Text("驳回", color = Danger) } },
            dismissButton = { TextButton(CancelReject(rejectTarget)) { Text("取消", color = inkSoft) } },
            title = { Text("驳回《${t.title}》") },
            text = {
                OutlinedTextField(rejectNote.value, RejectNoteChanged(rejectNote), Modifier.fillMaxWidth(),
                    label = { Text("驳回原因（作者可见）") }, minLines = 2)
            },
            containerColor = cardWhite,
        )
    }
}

/** One application: cover, title, author, counts, status and note; approve/reject while pending. */
@Composable
internal fun ContractCard(item: ContractItem, onApprove: () -> Unit, onReject: () -> Unit) {
    // Modifier order matters here: the first padding is a margin around the card, clip and
    // background then paint the rounded card, and the last padding(14.dp) insets the content
    // inside it.
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(cardWhite).padding(14.dp),
    ) {
        // The cover has a fixed 56×76 dp size, so every card keeps the same cover shape whatever
        // the title length.
        CoverBox(item.title, item.coverFrom, item.coverTo, Modifier.size(56.dp, 76.dp), titleSize = 10.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) with maxLines = 1 keeps a long title to one line and leaves the
                // status chip at the row's end.
                Text(item.title, color = ink, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
                // Any status other than "approved" or "rejected", including an unexpected value,
                // is shown with the gold pending chip.
                when (item.status) {
                    "approved" -> StatusChip("已通过", brand)
                    "rejected" -> StatusChip("已驳回", Danger)
                    else -> StatusChip("待审核", gold)
                }
            }
            Text("${item.author} @${item.username}", color = inkSoft, fontSize = 11.sp)
            // The published count sits in parentheses after the total number of chapters. For
            // example, 3 chapters with 2 published reads "3 章（已发布 2）".
            Text("${formatWords(item.words)} · ${item.chapters} 章（已发布 ${item.publishedChapters}）· ${item.readers} 人阅读",
                color = inkSoft, fontSize = 11.sp)
            // A note that is empty or only whitespace is not shown at all.
            if (item.note.isNotBlank()) Text("备注：${item.note}", color = inkSoft, fontSize = 11.sp)
            // The buttons appear only for exactly "pending". A status that merely falls into the
            // pending chip above gets the chip but no buttons.
            if (item.status == "pending") {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GreenPill("通过", onApprove)
                    OutlinePill("驳回", onReject)
                }
            }
        }
    }
}
