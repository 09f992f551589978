/*
 * The sign-in jobs through the real MainActivity against the backend stand-in: the start, the
 * sign-in options, SMS code, phone and password sign-in, registration, the service address.
 * Each test prepares Prefs or the backend first, then launches the activity itself.
 */
package com.drarilix.writer

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.drarilix.writer.stub.WriterBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * Each test builds its own MainActivity through launch(), so the compose rule below is an empty
 * one that only finds and drives whatever activity is running.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val backend = BackendRule()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain makes the backend rule the outer one: it is set up before the compose rule and
     * torn down after it. Prefs and the backend are therefore ready before a test launches the
     * activity, and they stay up until the compose rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Stays null until launch() is called, and close() then has nothing to close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * These are getters, not stored values. They read backend.app each time they are used, so they
     * see the state the rule has set up, not the state at construction, when the rules have not
     * yet run.
     */
    private val prefs get() = backend.app.container.prefs
    private val api get() = backend.app.container.api

    @After
    fun close() { scenario?.close() }

    /**
     * onActivity runs its block on the main thread and returns only after the block has run. The
     * lateinit view model is therefore set before it is returned.
     */
    private fun launch(): WriterViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: WriterViewModel
        scenario!!.onActivity { vm = it.writerViewModel() }
        return vm
    }

    /** Types into the password tab and taps its button ("登录" is also a tab, hence the role). */
    private fun submitPasswordTab(username: String, password: String, button: String) {
        // performTextReplacement overwrites the field rather than appending. A second submit, such
        // as the right password after a wrong one, therefore starts from clean fields.
        compose.onNodeWithText("用户名 / 昵称").performTextReplacement(username)
        compose.onNodeWithText("密码").performTextReplacement(password)
        compose.onNode(hasText(button) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
    }

    /**
     * Runs an action that opens or closes a dialog with frames stepped by hand: under Robolectric
     * here, Compose's auto-advancing clock never gets idle across a dialog window's (re)layout.
     */
    private fun stepFrames(action: () -> Unit) {
        // Auto-advance stays off while the action runs. For a fixed 20 rounds the main looper is
        // drained and the clock is moved one frame, and then auto-advance is turned back on.
        compose.mainClock.autoAdvance = false
        action()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); compose.mainClock.advanceTimeByFrame() }
        compose.mainClock.autoAdvance = true
    }

    /**
     * This reads the first node whose text contains the substring and joins all of its Text
     * entries with the default ", " separator. At 125 the label's text is split after the
     * full-width colon to leave the code.
     */
    private fun textOf(substring: String) = compose.onAllNodesWithText(substring, substring = true)
        .fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString { it.text }

    @Test
    fun startShowsTheLoginScreenWithoutASession() {
        // No session is stored before launch, so the login screen with its two tabs is expected.
        launch()
        compose.onNodeWithText("川途作家助手").assertExists()
        compose.onNodeWithText("手机号登录").assertExists()
        compose.onNodeWithText("账号密码").assertExists()
    }

    @Test
    fun startWithAStoredSessionShowsTheWorksTab() {
        // signUp runs before launch, so the activity starts with the session it leaves in Prefs;
        // RulesTest reads prefs.token right after signUp.
        backend.signUp("inkwell")
        launch()
        // The stub reports days as today minus the account's creation day plus one. An account
        // made today therefore shows 1.
        compose.waitForText("已创作 1 天")
        compose.onNodeWithText("作家中心").assertExists()
        compose.onNodeWithText("inkwell").assertExists()
        compose.onNodeWithText("川途作家助手").assertDoesNotExist()
    }

    @Test
    fun signInOptionsInDevModeKeepThePhoneTab() {
        val vm = launch()
        // The stub's auth_config always answers smsReady false and dev true. Waiting for
        // authConfigLoaded checks the tab after those options have arrived, not before.
        awaitUntil { vm.authConfigLoaded.value }
        compose.waitForIdle()
        compose.onNodeWithText("手机号").assertExists()
        compose.onNodeWithText("未注册的手机号验证后自动创建作者账号").assertExists()
        compose.onNodeWithText("用户名 / 昵称").assertDoesNotExist()
    }

    @Test
    fun unavailableSignInOptionsMoveToThePasswordTabOnce() {
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the sign-in options cannot be loaded. The address is set before launch so the activity
        // reads it.
        prefs.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/novel"
        launch()
        compose.waitForText("用户名 / 昵称")
        // Back on the phone tab the user stays there and is told SMS is closed.
        compose.onNodeWithText("手机号登录").performClick()
        compose.waitForText("短信通道尚未开通，请用账号密码登录")
        compose.onNodeWithText("用户名 / 昵称").assertDoesNotExist()
    }

    @Test
    fun sendingACodeFillsTheDevCodeAndStartsTheCountdown() {
        launch()
        // The number fits the stub's pattern, 1 then 3 to 9, then nine more digits. phone_send
        // accepts it and answers with a devCode.
        compose.onNodeWithText("手机号").performTextInput("13812345678")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitForText("开发模式验证码：")
        // The stub pads a random number below 1,000,000 to six digits. The code is always six
        // digits, which the regex checks.
        val devCode = textOf("开发模式验证码：").substringAfter("：")
        assertTrue(devCode.matches(Regex("\\d{6}")))
        compose.onNodeWithText(devCode).assertExists()
        // This finds the send button by its countdown label, digits followed by "s", and checks
        // that it cannot be tapped while it counts down.
        compose.onNode(SemanticsMatcher("countdown") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d+s")) }
        }).assertIsNotEnabled()
    }

    @Test
    fun phoneSignInWithAReceivedCodeCreatesAnAccount() {
        launch()
        // This asks for a code directly through the api, and the !! fails the test if none comes
        // back. The stub names a new phone account "用户" plus the last four digits, here "用户0042".
        val code = runBlocking { api.sendSmsCode("13912340042") }!!
        compose.onNodeWithText("手机号").performTextInput("13912340042")
        compose.onNodeWithText("验证码").performTextInput(code)
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.waitForText("用户0042")
        compose.onNodeWithText("作家中心").assertExists()
        // Without a session the stub answers 未登录. This passes only if the shared api carries the
        // session the screen just signed in with.
        assertEquals("用户0042", runBlocking { api.writerBooks().user?.nickname })
    }

    @Test
    fun passwordSignInReachesTheWorksTabAndShowsTheBackendsRefusal() {
        // The account is made through the api, so only the sign-in itself goes through the screen.
        runBlocking { api.register("quill", "secret1", "羽毛笔") }
        launch()
        compose.onNodeWithText("账号密码").performClick()
        // The stub refuses a wrong password with 用户名或密码错误, and the screen is expected to show that
        // text.
        submitPasswordTab("quill", "wrong-pass", "登录")
        compose.waitForText("用户名或密码错误")
        submitPasswordTab("quill", "secret1", "登录")
        compose.waitForText("已创作")
        compose.onNodeWithText("羽毛笔").assertExists()
    }

    @Test
    fun registrationCreatesTheAccountAndSignsIn() {
        launch()
        compose.onNodeWithText("账号密码").performClick()
        compose.onNodeWithText("注册").performClick()
        // The nickname is optional; the stub falls back to the username when it is blank.
        compose.onNodeWithText("昵称（可留空）").performTextInput("青石")
        submitPasswordTab("stone", "secret1", "注册并开始写作")
        compose.waitForText("已创作")
        compose.onNodeWithText("青石").assertExists()
        // login returns a pair whose second value is the user, so the nickname is checked against
        // the backend itself.
        assertEquals("青石", runBlocking { api.login("stone", "secret1").second?.nickname })
    }

    @Test
    fun serviceAddressDialogSwitchesTheBackendAndIgnoresBlankInput() {
        // A second stub on its own free port, with its own users, so the test can tell which
        // backend an account reached.
        val second = WriterBackendStub()
        val secondUrl = second.start()
        try {
            val firstUrl = prefs.baseUrl
            launch()
            stepFrames { compose.onNodeWithText("服务地址：", substring = true).performClick() }
            // The dialog's field holds the current address. Clearing it and saving must close the
            // dialog and leave the address as it was (179–180).
            compose.onNodeWithText(firstUrl).performTextClearance()
            stepFrames { compose.onNodeWithText("保存").performClick() }
            compose.onNodeWithText("保存").assertDoesNotExist()
            compose.onNodeWithText("服务地址：$firstUrl").assertExists()

            stepFrames { compose.onNodeWithText("服务地址：", substring = true).performClick() }
            compose.onNodeWithText(firstUrl).performTextReplacement(secondUrl)
            stepFrames { compose.onNodeWithText("保存").performClick() }
            compose.waitForText("服务地址已更新")
            compose.onNodeWithText("服务地址：$secondUrl").assertExists()

            // Registration after the switch must reach the second backend. "mover" exists only
            // there.
            compose.onNodeWithText("账号密码").performClick()
            compose.onNodeWithText("注册").performClick()
            submitPasswordTab("mover", "secret1", "注册并开始写作")
            compose.waitForText("已创作")
            assertEquals("mover", runBlocking { api.login("mover", "secret1").second?.username })
            // Going back to the first address makes the same login fail, because that backend
            // never saw "mover". This also shows the api reads prefs.baseUrl on every call.
            prefs.baseUrl = firstUrl
            assertTrue(runBlocking { runCatching { api.login("mover", "secret1") } }.isFailure)
        } finally {
            // This runs in finally, so the second server's port is released even when an assertion
            // fails.
            second.stop()
        }
    }

    @Test
    fun inputChecksRejectShortUsernamePasswordPhoneAndCodeWithoutARequest() {
        launch()
        // The view model's checks on the phone tab.
        compose.onNodeWithText("手机号").performTextInput("1381234")
        compose.onNodeWithText("验证码").performTextInput("123456")
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.waitForText("请输入正确的 11 位手机号")
        compose.onNodeWithText("手机号").performTextReplacement("13812345678")
        // With a valid phone number, a five-digit code is now the only fault.
        compose.onNodeWithText("验证码").performTextReplacement("12345")
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.waitForText("请输入 6 位验证码")
        // The screen's checks on the register tab; had either reached the backend, "ab" would be
        // signed in or "abc" taken, and the final registration of "abc" would not succeed.
        compose.onNodeWithText("账号密码").performClick()
        compose.onNodeWithText("注册").performClick()
        // "ab" has two characters, one short of the three the screen requires.
        submitPasswordTab("ab", "secret1", "注册并开始写作")
        compose.waitForText("用户名至少 3 位")
        // "12345" has five characters, one short of the six required.
        submitPasswordTab("abc", "12345", "注册并开始写作")
        compose.waitForText("密码至少 6 位")
        submitPasswordTab("abc", "secret1", "注册并开始写作")
        compose.waitForText("已创作")
        compose.onNodeWithText("abc").assertExists()
    }
}
