/*
 * The rules and error paths the jobs rest on: Api's reply envelope and its failures, an expired
 * session through the view model, local drafts, the display helpers, colour parsing and the
 * unread count kept by markRead.
 */
package com.drarilix.writer

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewModelScope
import com.drarilix.writer.data.ApiException
import com.drarilix.writer.data.AuthExpiredException
import com.drarilix.writer.data.WriterUser
import com.drarilix.writer.data.chapterTitle
import com.drarilix.writer.data.formatWords
import com.drarilix.writer.ui.theme.CoverDefault
import com.drarilix.writer.ui.theme.parseColor
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The admins set is passed on to the stub, which treats these usernames as admins. "editor" is
     * the account that reviews contracts in prepareTwoReviewMessages.
     */
    @get:Rule
    val backend = BackendRule(admins = setOf("editor"))

    /**
     * These are getters, so they read the app the rule has set up at the time of use.
     */
    private val api get() = backend.app.container.api
    private val prefs get() = backend.app.container.prefs

    @Test
    fun apiTurnsBadRepliesAndUnreachableServicesIntoReadableErrors() {
        // fixture: fixed (status, body) per action, not a backend
        val canned = mapOf(
            "no_ok" to (200 to """{"msg":"作品不存在"}"""),
            "not_ok" to (200 to """{"ok":false,"msg":" "}"""),
            "blank" to (502 to ""),
            "anon" to (200 to """{"ok":false,"msg":"未登录"}"""),
            "expired" to (200 to """{"ok":false,"msg":"会话登录已过期"}"""),
        )
        // Port 0 picks a free port. The handler takes the action from the query after "action=",
        // and getValue throws for any action not in canned.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (code, body) = canned.getValue(ex.requestURI.query.substringAfter("action="))
                val bytes = body.toByteArray()
                // For HttpServer, -1 means the reply has no body, while 0 would start a chunked
                // reply. The empty 502 reply therefore has no body at all.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            prefs.baseUrl = "http://127.0.0.1:${server.address.port}/novel"
            // A reply without an "ok" field counts as a failure and keeps its msg.
            assertFailure("no_ok", ApiException::class.java, "作品不存在")
            // "ok" is false and the msg is blank, so the message falls back to 请求失败.
            assertFailure("not_ok", ApiException::class.java, "请求失败")
            // A non-200 reply with an empty body reports the HTTP status in its message, as in 502
            // here.
            assertFailure("blank", ApiException::class.java, "服务无响应（502）")
            // These two messages must produce exactly AuthExpiredException, a subclass of
            // ApiException, not the base class.
            assertFailure("anon", AuthExpiredException::class.java, "未登录")
            assertFailure("expired", AuthExpiredException::class.java, "会话登录已过期")
        } finally {
            server.stop(0)
        }
        // These two checks run after the canned server has stopped. The first address cannot be
        // parsed, and the message repeats it.
        prefs.baseUrl = "not a url"
        assertFailure("login", ApiException::class.java, "服务地址无效：not a url")
        // A free port that was closed at once, so the connection fails and the generic network
        // message is expected.
        prefs.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/novel"
        assertFailure("login", ApiException::class.java, "网络连接失败，请检查网络或服务地址")
    }

    @Test
    fun anExpiredSessionIsClearedWithAToast() {
        // The stub has no record of this token and answers 未登录. Nothing else is called, so the
        // view model must make the request on its own when it is created.
        prefs.token = "stale-token"
        prefs.user = WriterUser(id = 9, username = "ghost", nickname = "旧账号")
        val vm = WriterViewModel(backend.app)
        val toasts = mutableListOf<String>()
        vm.viewModelScope.launch { vm.events.collect { toasts += it } }
        awaitUntil { "登录已过期，请重新登录" in toasts }
        // Sign-out leaves an empty string as the token, not null.
        assertEquals("", prefs.token)
        assertNull(prefs.user)
        assertNull(vm.user.value)
    }

    @Test
    fun draftsAreKeptPerBookAndChapterAndClearedOnlyForTheirPair() {
        val before = System.currentTimeMillis()
        // Drafts are keyed by the pair of book id and chapter number. Three different pairs are
        // written.
        prefs.saveDraft("7", 1, "开端", "第一章正文")
        prefs.saveDraft("7", 2, "", "第二章正文")
        prefs.saveDraft("8", 1, "别的书", "")
        assertEquals("开端", prefs.draftTitle("7", 1))
        assertEquals("第一章正文", prefs.draftContent("7", 1))
        // draftAt is a millisecond time taken during saveDraft, so it falls between the two clock
        // readings.
        assertTrue(prefs.draftAt("7", 1) in before..System.currentTimeMillis())

        prefs.saveDraft("7", 1, " ", "\n")  // an emptied editor keeps the earlier draft
        assertEquals("开端", prefs.draftTitle("7", 1))
        assertEquals("第一章正文", prefs.draftContent("7", 1))

        prefs.clearDraft("7", 1)
        assertNull(prefs.draftTitle("7", 1))
        assertNull(prefs.draftContent("7", 1))
        // After clearDraft the time reads 0 rather than null. The other two pairs at 330–331 must
        // be left as they were.
        assertEquals(0L, prefs.draftAt("7", 1))
        assertEquals("第二章正文", prefs.draftContent("7", 2))
        assertEquals("别的书", prefs.draftTitle("8", 1))
    }

    @Test
    fun wordCountsAndChapterTitlesAreFormattedForDisplay() {
        // Below 10000 the count is shown as is. From 10000 it is shown in units of 万 with one
        // decimal, so 12345 gives 1.2.
        assertEquals("999 字", formatWords(999))
        assertEquals("9999 字", formatWords(9999))
        assertEquals("1.0 万字", formatWords(10000))
        assertEquals("1.2 万字", formatWords(12345))
        // A null or blank title falls back to 第N章; any other title is shown as given.
        assertEquals("第3章", chapterTitle(3, null))
        assertEquals("第3章", chapterTitle(3, "  "))
        assertEquals("雨夜", chapterTitle(3, "雨夜"))
    }

    @Test
    fun coverColoursParseOrFallBack() {
        // A #RRGGBB string becomes an opaque colour with alpha FF.
        assertEquals(Color(0xFF1F7A5C), parseColor("#1F7A5C"))
        assertEquals(CoverDefault, parseColor(null))
        assertEquals(CoverDefault, parseColor(" "))
        assertEquals(CoverDefault, parseColor("green-ish"))
        // The second argument replaces CoverDefault as the fallback, and "#12" is too short to
        // parse.
        assertEquals(Color.Red, parseColor("#12", Color.Red))
    }

    @Test
    fun markReadLowersUnreadByOneOrToZeroAndNeverBelow() {
        prepareTwoReviewMessages()
        val vm = WriterViewModel(backend.app)
        // Both lists load asynchronously, so the test waits until the view model has the two
        // messages and the book.
        awaitUntil { vm.messagesList.value.size == 2 && vm.books.value.isNotEmpty() }
        assertEquals(2, vm.unread.value)
        // The stub lists messages newest first, so first is the approval and second is the
        // rejection.
        val (first, second) = vm.messagesList.value

        // Marking one message read must change the local list and the backend's unread count
        // together (365).
        runBlocking { vm.markRead(first.id) }
        assertEquals(1, vm.unread.value)
        assertEquals(mapOf(first.id to 1, second.id to 0), vm.messagesList.value.associate { it.id to it.read })
        assertEquals(1, runBlocking { api.messages() }.second)

        // A null id marks every message read. The stub does the same for a blank id.
        runBlocking { vm.markRead(null) }
        assertEquals(0, vm.unread.value)
        assertTrue(vm.messagesList.value.all { it.read == 1 })
        assertEquals(0, runBlocking { api.messages() }.second)

        // The count is already zero, so it must stay at zero.
        runBlocking { vm.markRead(first.id) }
        assertEquals(0, vm.unread.value)
    }

    private fun assertFailure(action: String, type: Class<out ApiException>, msg: String) {
        // assertThrows accepts any subclass of ApiException. The exact class is then compared
        // separately.
        val e = assertThrows(ApiException::class.java) { runBlocking { api.post(action) } }
        assertEquals(type, e.javaClass)
        assertEquals(msg, e.message)
    }

    /** The author's book is rejected once, then approved: two review messages; the author stays signed in. */
    private fun prepareTwoReviewMessages() = runBlocking {
        // signUp leaves the new account's token in Prefs. It is saved so the test can switch
        // between the two accounts.
        backend.signUp("editor")
        val editor = prefs.token
        backend.signUp("author")
        val author = prefs.token
        val bookId = api.bookSave(mapOf("title" to "长河")).id
        // A chapter number of 0 makes the stub append the next chapter. Three published chapters
        // of 1000 non-whitespace characters each add up to exactly 3000 words, which meets the
        // stub's limit of 3 chapters and 3000 words for applying.
        repeat(3) { api.chapterSave(bookId, 0, "", "字".repeat(1000), true) }
        // Each round applies, reviews as the editor and switches back. A rejected application can
        // be sent again, and the stub reuses one contract per book, so single() finds it. After
        // the loop the author's token is in Prefs again.
        for (act in listOf("reject", "approve")) {
            api.contractApply(bookId)
            prefs.token = editor
            api.adminReview(api.adminContracts().single().id, act, "")
            prefs.token = author
        }
    }
}
