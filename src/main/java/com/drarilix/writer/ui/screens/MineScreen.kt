/*
 * Renders the writer's account page: a header card with avatar initial, nickname, handle and
 * totals, then settings rows, a logout row and a site footer. User, summary, admin flag, pending
 * count and busy flags come from WriterViewModel flows, collected with lifecycle awareness. Every
 * action goes back through the view model: saving the base URL, logging out, sending an SMS code,
 * binding a phone and showing toasts. Local remembered flags decide which of the three
 * AlertDialogs is composed. The bind dialog's phone, code and resend countdown also live here, and
 * MineStat and MineRow supply the repeated stat cells and settings rows.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.brandDeep
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line
import com.drarilix.writer.ui.theme.paper
import kotlinx.coroutines.delay

/**
 * onOpenAdmin is only reachable through the review-center row, which is composed only while
 * isAdmin is true.
 */
@Composable
fun MineScreen(vm: WriterViewModel, onOpenAdmin: () -> Unit) {
    val user by vm.user.collectAsStateWithLifecycle()
    val summary by vm.summary.collectAsStateWithLifecycle()
    val isAdmin by vm.isAdmin.collectAsStateWithLifecycle()
    val pending by vm.pendingReview.collectAsStateWithLifecycle()
    // These flags and inputs use remember, not rememberSaveable, so they keep their values across
    // recomposition but are lost when the activity is recreated.
    var showUrl by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showBind by remember { mutableStateOf(false) }
    var bindPhone by remember { mutableStateOf("") }
    var bindCode by remember { mutableStateOf("") }
    // Seconds left before another code can be requested, and 0 means sending is allowed. The
    // LaunchedEffect below is keyed on this value, so each one-second decrement restarts it: 60
    // becomes 59 after a second, that change relaunches the effect, and so on until 0, where the
    // effect does nothing and the chain stops.
    var bindLeft by remember { mutableIntStateOf(0) }
    val sendingCode by vm.sendingCode.collectAsStateWithLifecycle()
    val authBusy by vm.authBusy.collectAsStateWithLifecycle()
    // 重发倒计时，每秒减一
    LaunchedEffect(bindLeft) { if (bindLeft > 0) { delay(1000); bindLeft -= 1 } }

    // Padding is applied after verticalScroll, so the 28dp bottom gap sits inside the scrolled
    // content rather than outside the viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 28.dp)
    ) {
        // 头卡
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFFE3F0EA), paper)))
                .padding(horizontal = 18.dp, vertical = 20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(56.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(brand, brandDeep))),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar shows the first character of the nickname and falls back to the
                    // fixed character only when the user or the nickname is null.
                    Text(user?.nickname?.take(1) ?: "作", color = Color.White, fontSize = 24.sp, fontFamily = FontFamily.Serif)
                }
                Spacer(Modifier.size(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(user?.nickname ?: "写作者", color = ink, style = MaterialTheme.typography.titleLarge)
                    // With no user loaded, the username part becomes empty and the line still
                    // shows the day count from summary.
                    Text("@${user?.username ?: ""} · 创作 ${summary.days} 天", color = inkSoft, fontSize = 11.5.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            // 统计行
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardWhite).padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three stat cells get equal weight, so each takes a third of the row whatever
                // its text length; long values are ellipsized inside MineStat.
                MineStat(summary.books.toString(), "作品", Modifier.weight(1f))
                MineStat(summary.chapters.toString(), "章节", Modifier.weight(1f))
                MineStat(formatWords(summary.words), "累计字数", Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(14.dp))
        // 设置卡
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(16.dp)).background(cardWhite)
        ) {
            // The pending count only switches the description text; the row is clickable either
            // way.
            if (isAdmin) {
                MineRow(
                    icon = { Icon(Icons.Outlined.AdminPanelSettings, null, tint = brand) }, title = "审核中心",
                    desc = if (pending > 0) "$pending 份签约申请待处理" else "暂无待审申请",
                    onClick = onOpenAdmin, divider = true
                )
            }
            // The masked number keeps the first three and last four characters, e.g. "12345678901"
            // becomes "123****8901". The non-null assertions run only on the branch where phone is
            // non-blank, which implies user is non-null. Clicking pre-fills the current phone,
            // clears any old code, then opens the dialog.
            MineRow(
                icon = { Icon(Icons.Outlined.PhoneAndroid, null, tint = brand) }, title = "手机号",
                desc = if (user?.phone.isNullOrBlank()) "未绑定 · 绑定后可用验证码登录" else user!!.phone.take(3) + "****" + user!!.phone.takeLast(4),
                onClick = { bindPhone = user?.phone ?: ""; bindCode = ""; showBind = true }, divider = true
            )
            // The description reads vm.prefs.baseUrl directly during composition rather than from
            // a collected flow.
            MineRow(
                icon = { Icon(Icons.Outlined.Dns, null, tint = brand) }, title = "服务地址",
                desc = vm.prefs.baseUrl,
                onClick = { showUrl = true }, divider = true
            )
            // The About row opens no dialog; it only shows a toast through the view model.
            MineRow(
                icon = { Icon(Icons.Outlined.Info, null, tint = brand) }, title = "关于",
                desc = "川途作家助手 1.2 · Kotlin + Compose 原生版",
                onClick = { vm.toast("川途作家助手 1.2 · 原生 Android 客户端") }, divider = false
            )
        }

        Spacer(Modifier.height(14.dp))
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(16.dp)).background(cardWhite)
        ) {
            // Logging out goes through a confirmation dialog instead of calling vm.logout
            // directly.
            MineRow(
                icon = { Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = Color(0xFFB43B3B)) }, title = "退出登录",
                desc = "本机草稿会保留",
                onClick = { showLogout = true }, divider = false
            )
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "川途书城 · 作家中心", modifier = Modifier.fillMaxWidth(),
            color = line, fontSize = 11.sp, textAlign = TextAlign.Center
        )
    }

    // Because input is remembered inside this if, it is dropped when the dialog closes and
    // re-seeded from the current baseUrl each time it opens, so cancelled edits never carry over.
    // Confirming writes input to prefs.baseUrl, then closes the dialog and toasts.
    if (showUrl) {
        var input by remember { mutableStateOf(vm.prefs.baseUrl) }
        AlertDialog(
            onDismissRequest = { showUrl = false },
            confirmButton = { TextButton({ vm.prefs.baseUrl = input; showUrl = false; vm.toast("已保存") }) { Text("保存", color = brand) } },
            dismissButton = { TextButton({ showUrl = false }) { Text("取消", color = inkSoft) } },
            title = { Text("服务地址", style = MaterialTheme.typography.titleMedium) },
            text = {
                Column {
                    Text("填写站点根地址，例如 https://www.novel-site.example/novel", color = inkSoft, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(input, { input = it }, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done), singleLine = true)
                }
            },
            containerColor = cardWhite
        )
    }

    // Confirming calls vm.logout before hiding the dialog; dismissing or tapping cancel only hides
    // it.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = { TextButton({ vm.logout(); showLogout = false }) { Text("退出", color = Color(0xFFB43B3B)) } },
            dismissButton = { TextButton({ showLogout = false }) { Text("取消", color = inkSoft) } },
            title = { Text("退出登录？", style = MaterialTheme.typography.titleMedium) },
            text = { Text("本机草稿会保留，重新登录后可继续编辑", color = inkSoft) },
            containerColor = cardWhite
        )
    }

    // The confirm button passes the phone and code to vm.bindPhone with a callback that closes the
    // dialog. The dialog therefore stays open until the view model invokes that callback. The
    // button is disabled while authBusy is true, which blocks repeat submissions.
    if (showBind) {
        AlertDialog(
            onDismissRequest = { showBind = false },
            confirmButton = {
                TextButton({ vm.bindPhone(bindPhone, bindCode) { showBind = false } }, enabled = !authBusy) { Text("确定", color = brand) }
            },
            dismissButton = { TextButton({ showBind = false }) { Text("取消", color = inkSoft) } },
            title = { Text("绑定手机号", style = MaterialTheme.typography.titleMedium) },
            text = {
                Column {
                    Text("绑定后，读者端、微信登录与验证码登录共用同一账号；也可用来更换已绑定的号码。", color = inkSoft, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    // Input is cut to 11 characters as typed, matching the exact length the send
                    // button requires; the code field below is cut to 6.
                    OutlinedTextField(bindPhone, { bindPhone = it.take(11) }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("新的手机号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(bindCode, { bindCode = it.take(6) }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("验证码") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // Sending is enabled only when no send is in flight, the countdown is 0 and
                    // the phone has exactly 11 characters. A successful send sets bindLeft to 60
                    // and starts the countdown. For the label, in-flight wins over countdown, which
                    // wins over the default text.
                    TextButton(
                        { vm.sendCode(bindPhone) { bindLeft = 60 } },
                        enabled = !sendingCode && bindLeft == 0 && bindPhone.length == 11
                    ) { Text(if (sendingCode) "发送中…" else if (bindLeft > 0) "${bindLeft}s 后重发" else "发送验证码", color = brand, fontSize = 12.sp) }
                }
            },
            containerColor = cardWhite
        )
    }
}

/**
 * A centred stat cell: the value sits on top, bold and limited to one ellipsized line, with the
 * smaller label below. The caller's modifier sets the width, normally an equal weight.
 */
@Composable
private fun MineStat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = ink, fontSize = 18.sp, fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(label, color = inkSoft, fontSize = 10.5.sp)
    }
}

/**
 * One settings entry: the whole padded row is clickable, and the title and description take
 * whatever width the icon and trailing chevron leave. The description is limited to one ellipsized
 * line, so long URLs or counts never wrap.
 */
@Composable
private fun MineRow(
    icon: @Composable () -> Unit,
    title: String,
    desc: String,
    onClick: () -> Unit,
    divider: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp)
            Text(desc, color = inkSoft, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text("›", color = line, fontSize = 16.sp)
    }
    // The divider is drawn after the Row rather than inside it, so it is not part of the click
    // area; it is a 1dp line at 60% alpha, inset 44dp from the start.
    if (divider) Box(modifier = Modifier.fillMaxWidth().padding(start = 44.dp).height(1.dp).background(line.copy(alpha = 0.6f)))
}
