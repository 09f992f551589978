/*
 * The account-side jobs through the real MainActivity against the backend stand-in: the messages,
 * data and mine tabs, the review centre, and the view-model calls no screen uses yet. Data that
 * must exist at start is prepared through the app's Api before the activity is launched; the
 * signed-in account is switched by storing another session in Prefs, as a sign-in does.
 */
package com.drarilix.writer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import com.drarilix.writer.data.AuthExpiredException
import com.drarilix.writer.data.WriterUser
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

private typealias Session = Pair<String, WriterUser?>

// Not wider than the platform's preferred dialog width (320dp): on a wider screen the dialog window is
// measured at several widths on every layout pass, and Robolectric's idling (which lays out, never
// draws) then never settles once a dialog's text field changes.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp")
class AccountJobsTest {
    private val backend = BackendRule(admins = setOf("editor"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val api get() = backend.app.container.api
    private val prefs get() = backend.app.container.prefs

    /** Registers an account through the app's Api and returns its session. */
    private fun account(name: String, nickname: String = name): Session = runBlocking { api.register(name, "secret1", nickname) }

    /** Stores the session as a sign-in does: the next launch and Api call act as that account. */
    private fun use(s: Session) { prefs.token = s.first; prefs.user = s.second }

    /** As the stored account: a book with published chapters of the given lengths; optionally applies for a contract. */
    private fun book(title: String, vararg lengths: Int, apply: Boolean = false): String = runBlocking {
        val id = api.bookSave(mapOf("title" to title)).id
        lengths.forEach { api.chapterSave(id, 0, "", "字".repeat(it), true) }
        if (apply) api.contractApply(id)
        id
    }

    private fun review(admin: Session, bookId: String, act: String, note: String = "") = runBlocking {
        use(admin)
        api.adminReview(api.adminContracts().first { it.bookId == bookId }.id, act, note)
    }

    private val activities = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { activities += it }

    /** Closes the activities, so none leaves work queued on the main looper for the next test. */
    @After
    fun closeActivities() = activities.forEach { it.close() }

    /** What the 消息 tab shows besides its label: the unread badge, if any (hidden from the merged tree). */
    private fun badge() = compose.onAllNodes(hasAnyAncestor(hasClickAction() and hasAnyChild(hasText("消息"))), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text } - "消息"

    private fun fill(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** The code of the toast "开发模式验证码：NNNNNN", once shown. */
    private fun devCode(): String {
        compose.waitForText("开发模式验证码：")
        return compose.onNode(hasText("开发模式验证码：", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfter("：")
    }

    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun messagesTabShowsReviewResultsUnreadAndMarksThemRead() {
        val admin = account("editor")
        val author = account("author")
        use(author)
        val signed = book("长夜", 1000, 1000, 1000, apply = true)
        val refused = book("短歌", 1000, 1000, 1000, apply = true)
        review(admin, signed, "approve")
        review(admin, refused, "reject", "节奏偏慢")
        use(author)
        launch()
        compose.waitUntil(15_000) { badge() == listOf("2") }
        compose.onNodeWithText("消息").performClick()
        compose.waitForText("《短歌》的签约申请未通过：节奏偏慢")
        compose.onNodeWithText("签约申请已通过").performClick()
        compose.waitUntil(15_000) { badge() == listOf("1") }
        assertEquals(1, runBlocking { api.messages() }.second)
        compose.onNodeWithText("全部已读").performClick()
        compose.waitUntil(15_000) { badge().isEmpty() }
        compose.onNodeWithText("全部已读").assertDoesNotExist()
        assertEquals(0, runBlocking { api.messages() }.second)
    }

    @Test
    fun dataTabShowsCardsChartAndRankingAndTheCachedStatsOffline() {
        use(account("writer"))
        book("山海", 1200, 800)
        val first = launch()
        compose.onNodeWithText("数据").performClick()
        // 累计字数, 今日字数 and today's bar of the 7-day chart
        compose.waitUntil(15_000) { count("2000 字") == 3 }
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText(LocalDate.now().toString().substring(5)).assertExists()
        compose.onNodeWithText("暂无浏览记录，阅读几章之后回来看看").assertExists()
        compose.onNodeWithText("浏览").performClick()
        compose.waitUntil(15_000) { count("2000 字") == 2 }
        // a new activity (and view model) while the backend can't be reached
        first.close()
        backend.backend.stop()
        launch()
        compose.waitForText("网络连接失败")
        // the start's refreshes fail; their toasts (4 s each) cover the tab bar until they time out
        repeat(30) { if (count("网络连接失败", substring = true) > 0) compose.mainClock.advanceTimeBy(1_000) }
        compose.onNodeWithText("数据").performClick()
        compose.waitForText("网络连接失败")
        assertEquals(3, count("2000 字"))
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun mineTabShowsProfileBindsAPhoneChangesTheAddressAndLogsOut() {
        val session = account("qingshan", "青山")
        use(session)
        book("小城", 600, 600)
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("1200 字")
        compose.onNodeWithText("青山").assertExists()
        compose.onNodeWithText("@qingshan · 创作 1 天").assertExists()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("审核中心").assertDoesNotExist()

        compose.onNodeWithText("手机号").performClick()
        fill("新的手机号", "13812345678")
        compose.onNodeWithText("发送验证码").performClick()
        fill("验证码", devCode())
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("138****5678")

        compose.onNodeWithText("关于").performClick()
        compose.waitForText("川途作家助手 1.2 · 原生 Android 客户端")

        // another address that still reaches the stand-in (it serves any path ending in /api.php)
        val moved = prefs.baseUrl.replace("/novel", "/writer")
        compose.onNodeWithText("服务地址").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(moved)
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("已保存")
        compose.onNodeWithText(moved).assertExists()
        assertEquals(moved, prefs.baseUrl)

        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("退出").performClick()
        compose.waitForText("账号密码")
        use(session)
        assertTrue(runCatching { runBlocking { api.writerBooks() } }.exceptionOrNull() is AuthExpiredException)
    }

    @Test
    fun bindPhoneRefusesABadCodeAndAPhoneOfAnotherAccount() {
        use(account("other"))
        runBlocking { api.bindPhone("13900000001", api.sendSmsCode("13900000001")!!) }
        use(account("qingshan"))
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("手机号").performClick()
        fill("新的手机号", "13812345678")
        fill("验证码", "123")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("请输入 6 位验证码")
        fill("验证码", "000000")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("验证码错误或已过期")
        fill("新的手机号", "13900000001")
        compose.onNodeWithText("发送验证码").performClick()
        fill("验证码", devCode())
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("该手机号已绑定其他账号")
        compose.onNodeWithText("绑定手机号").assertExists()
        assertEquals("", runBlocking { api.writerBooks() }.user?.phone)
    }

    @Test
    fun reviewCentreIsForAdminsAndItsApproveAndRejectReachTheAuthorsBooks() {
        val admin = account("editor")
        val author = account("author")
        use(author)
        book("长夜", 1000, 1000, 1000, apply = true)
        book("短歌", 1000, 1000, 1000, apply = true)
        use(admin)
        val (approved, rejected) = runBlocking { api.adminContracts() }.map { it.title }
        val asAdmin = launch()
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("2 份签约申请待处理")
        compose.onNodeWithText("审核中心").performClick()
        compose.waitForText(rejected)
        compose.onAllNodesWithText("通过")[0].performClick()
        compose.onNodeWithText("《$approved》将签约，作者会收到站内消息。").assertExists()
        inDialog("通过").performClick()
        compose.waitForText("已通过")
        compose.onNodeWithText("驳回").performClick()
        fill("驳回原因（作者可见）", " 节奏偏慢 ")
        inDialog("驳回").performClick()
        compose.waitForText("备注：节奏偏慢")
        compose.onNodeWithText("已驳回").assertExists()
        asAdmin.close()

        use(author)
        launch()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(approved) and hasText("已签约")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { badge() == listOf("2") }
        compose.onNodeWithText(rejected).performClick()
        compose.waitForText("上次申请未通过")
        compose.onNodeWithText("节奏偏慢").assertExists()
    }

    @Test
    fun viewModelPublishesABookAndReportsItsContract() {
        val admin = account("editor")
        val author = account("author")
        use(author)
        val id = book("长夜", 1000, 1000, 1000)
        val vm = WriterViewModel(backend.app)
        awaitUntil { vm.books.value.isNotEmpty() }
        assertEquals(true, runBlocking { vm.publishBook(id, true) })
        awaitUntil { vm.books.value.single().online }
        assertEquals(1, runBlocking { api.bookGet(id) }.book.published)
        assertEquals("none" to "", runBlocking { vm.contractOf(id) })
        runBlocking { api.contractApply(id) }
        assertEquals("pending" to "", runBlocking { vm.contractOf(id) })
        review(admin, id, "reject", "节奏偏慢")
        use(author)
        assertEquals("rejected" to "节奏偏慢", runBlocking { vm.contractOf(id) })
    }

    @Test
    fun viewModelCallsOnAnotherAccountsBookToastAndReturnNull() {
        val other = account("other")
        use(other)
        val id = book("别人的书", 100)
        use(account("author"))
        val vm = WriterViewModel(backend.app)
        val toasts = mutableListOf<String>()
        vm.viewModelScope.launch { vm.events.collect { toasts += it } }
        assertNull(runBlocking { vm.publishBook(id, true) })
        assertNull(runBlocking { vm.contractOf(id) })
        awaitUntil { toasts == listOf("作品不存在", "作品不存在") }
        use(other)
        assertEquals(0, runBlocking { api.bookGet(id) }.book.published)
    }
}
