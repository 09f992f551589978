/*
 * Renders the writer sign-in screen as one scrolling column with two tabs, phone plus SMS code and
 * username plus password, where the password tab also switches between login and register.
 * Server-side state arrives through the view model's flows: busy, sending, the auth config and
 * whether it has loaded. Typed text, the resend countdown and the dialog flag live in remembered
 * local state. On first composition the screen asks the view model for the auth config, and when
 * that arrives it may move the user to the password tab once. Buttons pass input to the view
 * model, with password input first checked by submit, and the service-address dialog saves a new
 * base URL the same way.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.ui.theme.brand
import com.drarilix.writer.ui.theme.brandDeep
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.ink
import com.drarilix.writer.ui.theme.inkSoft
import com.drarilix.writer.ui.theme.line
import com.drarilix.writer.ui.theme.paper
import kotlinx.coroutines.delay

/**
 * Login / register screen.
 *
 * Two entry modes:
 *  - "手机号登录" (SMS code): switches to password mode once when the server reports
 *    that SMS isn't ready and dev mode is off.
 *  - "账号密码": username/password login + register.
 */
@Composable
fun LoginScreen(vm: WriterViewModel) {
    // These are collected with lifecycle awareness, so collection pauses while the screen is not
    // at least started; busy disables both submit buttons and swaps their label for a spinner.
    val busy by vm.authBusy.collectAsStateWithLifecycle()
    val sending by vm.sendingCode.collectAsStateWithLifecycle()
    // cfg is only consulted together with cfgLoaded, so its phoneEnabled and phoneDev values have no
    // effect on the hint or the tab switch before loading finishes.
    val cfg by vm.authConfig.collectAsStateWithLifecycle()
    val cfgLoaded by vm.authConfigLoaded.collectAsStateWithLifecycle()

    var mode by remember { mutableIntStateOf(0) }          // 0 = 手机号登录, 1 = 账号密码
    // LaunchedEffect(cfgLoaded) reruns whenever cfgLoaded changes, so this flag keeps a later
    // false-to-true flip, such as a reload, from forcing the password tab again.
    var autoSwitched by remember { mutableStateOf(false) }
    var registerMode by remember { mutableStateOf(false) }

    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; only 0 lets the send button enable.
    var countdown by remember { mutableIntStateOf(0) }
    // Shows the base-URL dialog, which is drawn after the column.
    val showUrlState = remember { mutableStateOf(false) }
    var showUrl by showUrlState

    // True only once config has loaded and the server reports neither SMS ready nor dev mode; it
    // changes the hint's text and colour but disables neither the send nor the submit button.
    val smsClosed = cfgLoaded && !cfg.phoneEnabled && !cfg.phoneDev

    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadAuthConfig() }

    // If the server reports SMS isn't ready, default the user to password mode once,
    // but only while phone and code are still empty.
    LaunchedEffect(cfgLoaded) {
        if (cfgLoaded && !autoSwitched && !cfg.phoneEnabled && !cfg.phoneDev) {
            autoSwitched = true
            // Reads the current field contents, so a user who has already typed a phone or code
            // stays on the SMS tab; autoSwitched is still set, so the switch never happens later.
            if (phone.isEmpty() && code.isEmpty()) mode = 1
        }
    }
    // Each decrement changes the key and restarts the effect, so a value of 60 ticks down once a
    // second and stops at 0; leaving composition cancels the pending delay.
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown -= 1 } }

    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp),
    ) {
        Spacer(Modifier.height(56.dp))
        Box(
            Modifier.size(58.dp).clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(brand, brandDeep))),
            contentAlignment = Alignment.Center,
        ) { Text("笔", color = Color.White, fontSize = 28.sp, fontFamily = FontFamily.Serif) }
        Spacer(Modifier.height(18.dp))
        Text("川途作家助手", color = ink, fontSize = 30.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("写下第一章，读者在书城等你", color = inkSoft, fontSize = 13.sp)

        Spacer(Modifier.height(34.dp))

        // —— mode switch (segmented tabs) ——
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(cardWhite).padding(4.dp),
        ) {
            ModeTab("手机号登录", mode == 0) { mode = 0 }
            ModeTab("账号密码", mode == 1) { mode = 1 }
        }

        Spacer(Modifier.height(22.dp))

        // Only the selected tab's fields are composed, but their text is held above this branch,
        // so switching tabs keeps what was typed.
        if (mode == 0) {
            // —— SMS login/register ——
            Field(phone, { phone = it.filter { c -> c.isDigit() }.take(11) }, "手机号", keyboardType = KeyboardType.Phone)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Digits only, at most 6; since password is false here, the characters stay
                    // visible and only the keyboard is numeric.
                    Field(code, { code = it.filter { c -> c.isDigit() }.take(6) }, "验证码", keyboardType = KeyboardType.NumberPassword)
                }
                Spacer(Modifier.width(10.dp))
                // The callback runs only after a successful send: it restarts the countdown at 60
                // and a dev code fills the code field, so a failed send leaves the button usable at
                // once; the label checks sending before countdown, and the button needs exactly 11
                // digits and no send in flight.
                Button(
                    onClick = { vm.sendCode(phone) { dev -> countdown = 60; dev?.let { code = it } } },
                    modifier = Modifier.height(56.dp),
                    enabled = !sending && countdown == 0 && phone.length == 11,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brand.copy(alpha = 0.12f),
                        contentColor = brand,
                        disabledContainerColor = line.copy(alpha = 0.35f),
                        disabledContentColor = inkSoft,
                    ),
                ) { Text(if (sending) "发送中" else if (countdown > 0) "${countdown}s" else "获取验证码", fontSize = 12.sp) }
            }
            Spacer(Modifier.height(10.dp))
            // The hint switches to a warning in brand colour when smsClosed; otherwise it says new
            // numbers get an author account.
            Text(
                if (smsClosed) "短信通道尚未开通，请用账号密码登录" else "未注册的手机号验证后自动创建作者账号",
                color = if (smsClosed) brand else inkSoft,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(22.dp))
            // phoneLogin receives phone and code as they stand; unlike the send button, nothing
            // here checks their lengths.
            Button(
                onClick = { vm.phoneLogin(phone, code) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("登录 / 注册", fontSize = 15.sp)
            }
        } else {
            // —— Password login / register ——
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(cardWhite).padding(4.dp),
            ) {
                ModeTab("登录", !registerMode) { registerMode = false }
                ModeTab("注册", registerMode) { registerMode = true }
            }
            Spacer(Modifier.height(16.dp))
            // The raw value is stored and later passed on untrimmed, even though submit's length
            // check trims it.
            Field(username, { username = it }, "用户名 / 昵称")
            Spacer(Modifier.height(12.dp))
            Field(password, { password = it }, "密码", password = true)
            // nickname keeps its text while hidden, and submit only uses it when registerMode is
            // on.
            if (registerMode) {
                Spacer(Modifier.height(12.dp))
                Field(nickname, { nickname = it }, "昵称（可留空）")
            }
            Spacer(Modifier.height(22.dp))
            // submit takes a snapshot of the current values and may reject them with a toast
            // before any view-model call.
            Button(
                onClick = { submit(vm, username, password, registerMode, nickname) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(if (registerMode) "注册并开始写作" else "登录", fontSize = 15.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "与站点 www.novel.example/novel 同一账号\n" +
                "读者端书架与作家作品共用登录信息",
            color = inkSoft,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )

        Spacer(Modifier.height(30.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the address opens the edit dialog below.
            Text(
                "服务地址：" + vm.prefs.baseUrl,
                color = line,
                fontSize = 10.sp,
                modifier = Modifier.clickable { showUrl = true }.padding(vertical = 6.dp),
            )
        }
        Text(
            "川途书城 · 作家中心",
            Modifier.fillMaxWidth().padding(bottom = 22.dp),
            color = line,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }

    // Tap the service address to edit the base URL.
    if (showUrl) {
        // Remembered inside the if block, so each opening starts from the current base URL, and
        // cancelling or tapping outside drops the edit.
        val inputState = remember { mutableStateOf(vm.prefs.baseUrl) }
        var input by inputState
        AlertDialog(
            onDismissRequest = { showUrl = false },
            confirmButton = { TextButton(onClick = LoginShowUrlSave(vm, inputState, showUrlState)) { Text("保存") } },
            dismissButton = { TextButton(onClick = { showUrl = false }) { Text("取消") } },
            title = { Text("服务地址") },
            text = {
                Column {
                    Text("站点根地址，例如 https://www.novel.example/novel", color = inkSoft, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(input, { input = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            },
            containerColor = cardWhite,
        )
    }
}

/**
 * Pill-shaped tab used by both tab rows; the active tab is filled with brand and shows white text,
 * and the others are transparent.
 */
@Composable
private fun ModeTab(text: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (active) brand else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text, color = if (active) Color.White else inkSoft, fontSize = 13.sp) }
}

/**
 * Shared outlined field; password = true masks the text and, unless keyboardType is passed, picks
 * the Password keyboard, and every field requests ImeAction.Next.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 13.sp) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = cardWhite,
            focusedContainerColor = cardWhite,
            unfocusedBorderColor = line,
            focusedBorderColor = brand.copy(alpha = 0.5f),
            cursorColor = brand,
        ),
    )
}

/**
 * The checks run in order and stop at the first failure: the username is trimmed before counting,
 * so "  ab " has length 2 and fails, while the password is counted raw. On register, a blank
 * nickname such as "   " is replaced by the untrimmed username.
 */
private fun submit(vm: WriterViewModel, username: String, password: String, register: Boolean, nickname: String) {
    if (username.trim().length < 3) { vm.toast("用户名至少 3 位"); return }
    if (password.length < 6) { vm.toast("密码至少 6 位"); return }
    if (register) vm.register(username, password, nickname.ifBlank { username })
    else vm.login(username, password)
}
