/*
 * The works, book and chapter jobs through the real MainActivity, signed in, against the backend
 * stand-in: the works tab, creating, editing and deleting a book, the book page, new and edited
 * chapters (autosave, save on back, local draft recovery), publishing and deleting a chapter, and
 * applying for a contract. Data made "behind the screen's back" goes through the app's own Api.
 */
package com.drarilix.writer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts with MainActivity already launched by the compose rule, signed in as "linxi",
 * with the works tab showing.
 */
@RunWith(RobolectricTestRunner::class)
class BookJobsTest {
    /**
     * signedIn makes BackendRule register "linxi" and store its session in before(), which runs
     * before the activity starts. That is why the works tab header shows that name.
     */
    private val backend = BackendRule(signedIn = "linxi")
    // Given its test dispatcher explicitly, the rule runs the screens' coroutines, their network calls
    // included, on the main thread it drives; by default they go on on the network thread after a
    // call, and the navigation that follows a save or delete throws "must be called on the main thread".
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, UnconfinedTestDispatcher())

    /**
     * The backend rule is outermost: the stub runs and Prefs point at it before the compose rule
     * launches the activity. On teardown the activity closes before the stub stops.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * This is a getter, so every use reads the current test's application, which Robolectric
     * creates anew for each test.
     */
    private val api get() = backend.app.container.api

    /** Creates a book (and whatever [prepare] adds) through the Api, refreshes the works tab and opens its page. */
    private fun openBook(title: String, vararg fields: Pair<String, String>, prepare: suspend (String) -> Unit = {}): String {
        // prepare runs with the new book's id before the works tab is refreshed, so the book page
        // opens already showing whatever prepare added. In the map, a "title" inside fields would
        // override the title argument, since the later key wins.
        val id = runBlocking { api.bookSave(mapOf("title" to title, *fields)).id.also { prepare(it) } }
        // The works tab does not notice books made through the Api until this refresh.
        compose.onNodeWithText("刷新作品").performClick()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        // "新建章节" appearing is what shows that the book page has opened.
        compose.waitForText("新建章节")
        return id
    }

    private fun chapter(bookId: String, no: Int) = runBlocking { api.chapterGet(bookId, no) }

    /**
     * This limits the match to a dialog's button, since the same label (for example "删除") is also
     * on the screen behind the dialog.
     */
    private fun confirmInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun worksTabShowsHeaderProgressAndBooksAndFollowsTheBackendOnRefresh() {
        compose.waitForText("还没有作品")
        listOf("linxi", "今日字数", "新建作品", "刷新作品", "我的作品", "0 部", "创建作品").forEach { compose.onNodeWithText(it).assertExists() }
        // The body "一二三四五六七" has 7 characters, which the assertions below expect as "7 字".
        runBlocking { api.chapterSave(api.bookSave(mapOf("title" to "夜航船")).id, 0, "启程", "一二三四五六七", false) }
        compose.onNodeWithText("刷新作品").performClick()
        compose.waitForText("夜航船")
        compose.onNodeWithText("1 部").assertExists()
        // Two nodes are expected: today's words and this month's words.
        compose.onAllNodesWithText("7 字").assertCountEquals(2) // today's and this month's words
        compose.onNodeWithText("1 章 · 7 字 · 0 人阅读").assertExists()
        compose.onNodeWithText("最新：第1章 启程").assertExists()
        compose.onNodeWithText("还没有作品").assertDoesNotExist()
    }

    @Test
    fun createBookFromTheFormStoresItsChoicesAndAnEmptyTitleIsRefused() {
        compose.onNodeWithText("新建作品").performClick()
        compose.onNodeWithText("创建作品").performClick()
        compose.waitForText("请填写作品名称")
        // An empty title is refused before anything reaches the backend.
        assertTrue(runBlocking { api.writerBooks().books }.isEmpty())

        compose.onNodeWithText("作品名称").performTextInput("雾港")
        compose.onNodeWithText("悬疑推理").performClick()
        compose.onNodeWithText("已完结").performClick()
        // The tags are typed with a full-width comma, and the check below expects them stored as
        // the list ["推理", "短篇"].
        compose.onNodeWithText("标签").performTextInput("推理，短篇")
        // the cover swatches: the form's only clickable nodes without any text or description
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") {
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
                it.config.getOrNull(SemanticsProperties.EditableText) == null
        })[2].performClick()
        compose.onNodeWithText("创建作品").performClick()
        compose.waitForText("作品已创建")
        compose.waitForText("1 部")
        compose.onNodeWithText("雾港").assertExists()
        val book = runBlocking { api.writerBooks().books.single() }
        assertEquals(listOf("雾港", "悬疑推理", "已完结", listOf("推理", "短篇"), "#8e5bd6"),
            listOf(book.title, book.category, book.status, book.tags, book.coverFrom))
    }

    @Test
    fun bookSettingsShowTheStoredValuesAndSaveTheChange() {
        val id = openBook("旧题", "tags" to "江湖,少年", "category" to "历史军事")
        compose.onNodeWithContentDescription("编辑作品").performClick()
        compose.waitForText("作品设置")
        // The tags were stored through the Api with an ASCII comma, "江湖,少年", yet the form shows
        // them joined with a full-width comma.
        compose.onNodeWithText("江湖，少年").assertExists()
        compose.onNodeWithText("旧题").performTextReplacement("新题")
        compose.onNodeWithText("已完结").performClick()
        compose.onNodeWithText("保存修改").performClick()
        compose.waitForText("已保存")
        // Saving returns to the book page, not to the works tab.
        compose.onNodeWithText("新建章节").assertExists() // back on the book page
        compose.waitForText("新题")
        val book = runBlocking { api.bookGet(id).book }
        assertEquals(listOf("新题", "已完结", "历史军事", listOf("江湖", "少年")), listOf(book.title, book.status, book.category, book.tags))
    }

    @Test
    fun deletingABookFromItsSettingsLandsOnTheWorksListWithoutIt() {
        openBook("弃稿")
        compose.onNodeWithContentDescription("编辑作品").performClick()
        // This click only opens the confirmation; confirmInDialog then presses the dialog's own
        // "删除".
        compose.onNodeWithText("删除").performClick()
        confirmInDialog("删除")
        compose.waitForText("还没有作品")
        compose.onNodeWithText("新建章节").assertDoesNotExist()
        compose.onNodeWithText("弃稿").assertDoesNotExist()
        assertTrue(runBlocking { api.writerBooks().books }.isEmpty())
    }

    @Test
    fun bookPageShowsTheCardAndChaptersAndRefreshPicksUpANewChapter() {
        val id = openBook("长夜")
        compose.onNodeWithText("未上架").assertExists()
        compose.onNodeWithText("申请签约").assertExists()
        compose.onNodeWithText("暂无章节", substring = true).assertExists()
        runBlocking { api.chapterSave(id, 0, "灯下", "一二三四五", false) }
        compose.onNodeWithText("刷新").performClick()
        compose.waitForText("灯下")
        // The body "一二三四五" gives 5 words, across 1 chapter.
        compose.onNodeWithText("5字 · 1章", substring = true).assertExists()
        // This matches one merged row carrying both the title and the draft badge.
        compose.onNode(hasText("灯下") and hasText("草稿")).assertExists()
    }

    @Test
    fun newChapterIsSavedByAutosaveAndGetsItsNumber() {
        val id = openBook("初稿")
        compose.onNodeWithText("新建章节").performClick()
        compose.onNodeWithText("新章节").assertExists()
        // There is no save click: the status line changing to "已保存" comes from the autosave alone.
        compose.onNodeWithText("章节标题").performTextInput("开端")
        compose.onNodeWithText("在这里开始写正文…").performTextInput("第一段文字")
        compose.waitForText("第 1 章 · 已保存")
        // The backend is polled until the autosaved text has arrived.
        compose.waitUntil(15_000) { chapter(id, 1)?.content == "第一段文字" }
        assertEquals(listOf(1), runBlocking { api.bookGet(id).chapters.map { it.no } })
        assertEquals("开端", chapter(id, 1)?.title)
    }

    @Test
    fun editedChapterIsSavedAndBackWithUnsavedTextSavesFirst() {
        val id = openBook("雨巷") { api.chapterSave(it, 0, "雨夜", "旧的正文", false) }
        compose.onNodeWithText("雨夜").performClick()
        // A chapter saved with published = false opens marked as a draft.
        compose.waitForText("第 1 章 · 草稿")
        compose.onNodeWithText("旧的正文").performTextReplacement("新的正文")
        compose.waitForText("第 1 章 · 已保存")
        assertEquals("新的正文", chapter(id, 1)?.content)
        // type and press back in one go, before any autosave has run
        val body = compose.onNodeWithText("新的正文").fetchSemanticsNode()
        // Setting the text and pressing back inside one UI-thread block leaves no moment for an
        // autosave to run in between. The backend can then only get "最后一句" from the save that
        // happens on back.
        compose.runOnUiThread {
            body.config[SemanticsActions.SetText].action!!(AnnotatedString("最后一句"))
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
        compose.waitForText("新建章节")
        compose.waitUntil(15_000) { chapter(id, 1)?.content == "最后一句" }
    }

    @Test
    fun openingAChapterOffersALocalDraftOnlyWhenItIsNewerAndDiffers() {
        val id = openBook("草稿箱") {
            api.chapterSave(it, 0, "甲章", "云端正文", false)
            api.chapterSave(it, 0, "乙章", "同样的正文", false)
        }
        // Chapter 1's local draft differs from its backend text. Chapter 2's draft matches its
        // backend text exactly, so opening chapter 2 should offer nothing.
        backend.app.container.prefs.saveDraft(id, 1, "甲章", "本地更新的正文")
        backend.app.container.prefs.saveDraft(id, 2, "乙章", "同样的正文")

        compose.onNodeWithText("甲章").performClick()
        compose.waitForText("发现更新的本地草稿")
        confirmInDialog("恢复")
        compose.onNodeWithText("本地更新的正文").assertExists()
        // After "恢复", the restored text is saved to the backend like typed text.
        compose.waitForText("第 1 章 · 已保存")
        assertEquals("本地更新的正文", chapter(id, 1)?.content)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("乙章").performClick()
        compose.waitForText("第 2 章 · 草稿")
        compose.onNodeWithText("发现更新的本地草稿").assertDoesNotExist()
    }

    @Test
    fun publishingAChapterMarksItPublishedAndAnEmptyBodyIsRefused() {
        val id = openBook("付梓")
        compose.onNodeWithText("新建章节").performClick()
        compose.onNodeWithText("发布").performClick()
        // The refusal happens before any chapter is created, which the next line checks.
        compose.waitForText("正文还是空的，写点内容再发布")
        assertTrue(runBlocking { api.bookGet(id).chapters }.isEmpty())

        compose.onNodeWithText("在这里开始写正文…").performTextInput("可以发布的正文")
        compose.waitForText("第 1 章 · 已保存")
        compose.onNodeWithText("发布").performClick()
        // The chapter number is shown as "001", and the row must show it together with "已发布".
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("001") and hasText("已发布")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, chapter(id, 1)?.published)
    }

    @Test
    fun deletingAChapterFromItsRowRemovesIt() {
        val id = openBook("删章") { api.chapterSave(it, 0, "多余的一章", "内容", false) }
        compose.onNodeWithContentDescription("删除").performClick()
        confirmInDialog("删除")
        compose.waitForText("暂无章节")
        compose.onNodeWithText("多余的一章").assertDoesNotExist()
        assertTrue(runBlocking { api.bookGet(id).chapters }.isEmpty())
    }

    @Test
    fun contractApplicationIsRefusedUnderTheRuleAndGoesToReviewOnceMet() {
        // Two published chapters of 1000 characters each make 2 chapters and 2000 words. That is
        // below the rule of 3 chapters and 3000 words, so the first application is refused.
        val id = openBook("签约书") { repeat(2) { _ -> api.chapterSave(it, 0, "", "字".repeat(1000), true) } }
        compose.onNodeWithText("申请").performClick()
        confirmInDialog("提交申请")
        compose.waitForText("需已发布 3 章且累计满 3000 字才能申请签约")
        // A third chapter brings the book to 3 chapters and 3000 words, exactly meeting the rule.
        runBlocking { api.chapterSave(id, 0, "", "字".repeat(1000), true) }
        compose.onNodeWithText("申请").performClick()
        confirmInDialog("提交申请")
        compose.waitForText("签约审核中")
        // Once the application is under review, the book page no longer offers "申请".
        compose.onNodeWithText("申请").assertDoesNotExist()
    }
}
