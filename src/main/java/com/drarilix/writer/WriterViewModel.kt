/*
 * Holds all screen state as StateFlows and sends every user action through the Api, keeping the
 * session in Prefs. Phone login, password login and registration store the token and user in Prefs
 * and publish the user. They then call refreshWorks and refreshMessages, as init also does when
 * Prefs already reports a session. Most network calls go through guarded, which turns a failure
 * into a toast on events and returns null, and clears the session on AuthExpiredException. Saving,
 * publishing, deleting, applying and reviewing call refreshWorks afterwards so the list and
 * summary match the server.
 */
package com.drarilix.writer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarilix.writer.data.Api
import com.drarilix.writer.data.ApiException
import com.drarilix.writer.data.AuthExpiredException
import com.drarilix.writer.data.BookCard
import com.drarilix.writer.data.BookDetailData
import com.drarilix.writer.data.ChapterDetail
import com.drarilix.writer.data.ContractItem
import com.drarilix.writer.data.MessageItem
import com.drarilix.writer.data.Prefs
import com.drarilix.writer.data.SaveChapterResult
import com.drarilix.writer.data.Stats
import com.drarilix.writer.data.Summary
import com.drarilix.writer.data.WriterUser
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 界面唯一状态源：登录/作品/汇总/消息/统计/合同。 */
class WriterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the running Application to be a WriterApp; any other Application class
     * throws ClassCastException here.
     */
    private val container = (app as WriterApp).container
    val prefs: Prefs = container.prefs
    internal val api: Api = container.api

    /**
     * Seeded from Prefs so a stored session shows at once. It is later replaced by login results
     * or by a user in the works response, and nulled by clearSession.
     */
    private val _user = MutableStateFlow(prefs.user)
    val user: StateFlow<WriterUser?> = _user.asStateFlow()

    private val _books = MutableStateFlow<List<BookCard>>(emptyList())
    val books: StateFlow<List<BookCard>> = _books.asStateFlow()

    private val _summary = MutableStateFlow(Summary())
    val summary: StateFlow<Summary> = _summary.asStateFlow()
    /**
     * Seeded from Prefs and rewritten, together with Prefs, by every successful refreshWorks.
     */
    private val _isAdmin = MutableStateFlow(prefs.isAdmin)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()
    private val _pendingReview = MutableStateFlow(0)
    /**
     * Written only by refreshWorks from the works response.
     */
    val pendingReview: StateFlow<Int> = _pendingReview.asStateFlow()

    // MutableStateFlow 自带去重：同值不触发再组合。
    private val _unread = MutableStateFlow(0)
    /**
     * Written by refreshWorks from the summary, by refreshMessages and by markRead, so whichever
     * write comes last wins.
     */
    val unread: StateFlow<Int> = _unread.asStateFlow()

    private val _messagesList = MutableStateFlow<List<MessageItem>>(emptyList())
    val messagesList: StateFlow<List<MessageItem>> = _messagesList.asStateFlow()

    private val _stats = MutableStateFlow<Stats?>(null)
    val stats: StateFlow<Stats?> = _stats.asStateFlow()

    private val _contracts = MutableStateFlow<List<ContractItem>>(emptyList())
    val contracts: StateFlow<List<ContractItem>> = _contracts.asStateFlow()

    private val _loading = MutableStateFlow(false)
    /**
     * Shared by refreshWorks and refreshContracts, and each sets it false when its own request
     * ends.
     */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _authBusy = MutableStateFlow(false)
    /**
     * While true, phoneLogin, bindPhone, login and register return at once without calling the
     * server.
     */
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    /** 登录方式配置。 */
    private val _authConfig = MutableStateFlow(Api.AuthConfig())
    val authConfig: StateFlow<Api.AuthConfig> = _authConfig.asStateFlow()
    private val _authConfigLoaded = MutableStateFlow(false)
    /**
     * Set true only after authConfig returns, so a second loadAuthConfig made before then still
     * launches a request.
     */
    val authConfigLoaded: StateFlow<Boolean> = _authConfigLoaded.asStateFlow()

    private val _sendingCode = MutableStateFlow(false)
    val sendingCode: StateFlow<Boolean> = _sendingCode.asStateFlow()

    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 12)
    /**
     * With no collector, emitted texts are discarded. With a slow collector, up to 12 wait in the
     * buffer, after which tryEmit returns false and the text is lost.
     */
    val events: SharedFlow<String> = _events.asSharedFlow()

    init {
        if (prefs.loggedIn) {
            refreshWorks()
            refreshMessages()
        }
    }

    fun toast(text: String) {
        // Non-suspending, so it can be called from click handlers as well as coroutines.
        _events.tryEmit(text)
    }

    /** 统一捕获异常 → toast（不在协程里抛出，避免进程崩溃）。 */
    private suspend fun <T> guarded(block: suspend () -> T): T? {
        // Returns null on any failure, so callers treat null as "already reported to the user".
        // AuthExpiredException is caught first so it alone clears the session.
        return try {
            block()
        } catch (e: AuthExpiredException) {
            clearSession()
            toast("登录已过期，请重新登录")
            null
        } catch (e: ApiException) {
            toast(e.message ?: "操作失败")
            null
        } catch (e: Exception) {
            toast(e.message ?: "操作失败")
            null
        }
    }

    private fun clearSession() {
        // Resets the persisted session fields and publishes a null user. The books, messages and
        // stats flows are left untouched here, and logout clears those itself.
        prefs.token = ""
        prefs.user = null
        prefs.isAdmin = false
        _user.value = null
    }

    // ──────────────── 认证 ────────────────

    /** 拉登录方式配置；已加载过时除非 force，否则跳过。 */
    fun loadAuthConfig(force: Boolean = false) {
        if (!force && _authConfigLoaded.value) return
        viewModelScope.launch {
            _authConfig.value = api.authConfig()
            _authConfigLoaded.value = true
        }
    }

    /**
     * 发送短信验证码。成功后回调（参数：开发模式返回的验证码，正式为 null）。
     * 重复点击由 _sendingCode 兜底。
     */
    fun sendCode(phone: String, onSent: (devCode: String?) -> Unit = {}) {
        if (_sendingCode.value) return
        val p = phone.trim()
        // The phone must be 11 digits: a 1, then 3–9, then nine more digits. For example
        // 13912345678 passes, while 12912345678 fails on the second digit.
        if (!p.matches(Regex("^1[3-9]\\d{9}$"))) {
            toast("请输入正确的 11 位手机号")
            return
        }
        viewModelScope.launch {
            _sendingCode.value = true
            try {
                // A non-null result is the code returned by the server, which is shown in the
                // toast and passed to onSent.
                val dev = api.sendSmsCode(p)
                toast(if (dev != null) "开发模式验证码：$dev" else "验证码已发送，5 分钟内有效")
                // Runs only after a successful send. Failures toast instead and skip the callback.
                onSent(dev)
            } catch (e: Exception) {
                toast(e.message ?: "验证码发送失败")
            } finally {
                _sendingCode.value = false
            }
        }
    }

    /** 手机号+验证码 登录。 */
    fun phoneLogin(phone: String, code: String) {
        if (_authBusy.value) return
        val p = phone.trim()
        if (!p.matches(Regex("^1[3-9]\\d{9}$"))) {
            toast("请输入正确的 11 位手机号")
            return
        }
        val c = code.trim()
        // After trimming, exactly six digits are required, so " 123456 " passes and "12345" does
        // not.
        if (!c.matches(Regex("^\\d{6}$"))) {
            toast("请输入 6 位验证码")
            return
        }
        viewModelScope.launch {
            _authBusy.value = true
            try {
                // The result destructures into the token and the user.
                val (t, u) = api.phoneLogin(p, c)
                prefs.token = t
                prefs.user = u
                _user.value = u
                toast("登录成功")
                // The token is stored before this call because refreshWorks returns early when
                // Prefs reports no login.
                refreshWorks()
                refreshMessages()
            } catch (e: Exception) {
                toast(e.message ?: "登录失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    /** 给已登录账号绑定手机号，绑定后即可用验证码登录。 */
    fun bindPhone(phone: String, code: String, onBound: () -> Unit = {}) {
        if (_authBusy.value) return
        val p = phone.trim()
        if (!p.matches(Regex("^1[3-9]\\d{9}$"))) {
            toast("请输入正确的 11 位手机号")
            return
        }
        val c = code.trim()
        if (!c.matches(Regex("^\\d{6}$"))) {
            toast("请输入 6 位验证码")
            return
        }
        viewModelScope.launch {
            _authBusy.value = true
            try {
                val u = api.bindPhone(p, c)
                // A null user from the server keeps the currently stored user.
                if (u != null) {
                    prefs.user = u
                    _user.value = u
                }
                toast("手机号绑定成功，以后可用验证码登录")
                onBound()
                refreshWorks()
            } catch (e: Exception) {
                toast(e.message ?: "手机号绑定失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun login(username: String, password: String) {
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            try {
                // The username is trimmed and the password is passed as typed.
                val (t, u) = api.login(username.trim(), password)
                prefs.token = t
                prefs.user = u
                _user.value = u
                // The user may be null, in which case the greeting falls back to the typed
                // username.
                toast("欢迎回来，${u?.nickname ?: username}")
                refreshWorks()
                refreshMessages()
            } catch (e: Exception) {
                toast(e.message ?: "登录失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun register(username: String, password: String, nickname: String) {
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            try {
                val (t, u) = api.register(username.trim(), password, nickname.trim())
                prefs.token = t
                prefs.user = u
                _user.value = u
                toast("注册成功，已登录")
                refreshWorks()
                refreshMessages()
            } catch (e: Exception) {
                toast(e.message ?: "注册失败")
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // 注销：先通知服务端，不论成败都清本地
            runCatching { api.logout() }
            clearSession()
            // The summary, contracts, unread and pendingReview flows keep their values after
            // logout.
            _books.value = emptyList()
            _messagesList.value = emptyList()
            _stats.value = null
            toast("已退出登录")
        }
    }

    // ──────────────── 作品 ────────────────

    fun refreshWorks() {
        if (!prefs.loggedIn) return
        viewModelScope.launch {
            _loading.value = true
            // On failure guarded returns null, so nothing is replaced, and loading is still reset
            // below.
            guarded { api.writerBooks() }?.let { w ->
                _books.value = w.books
                _summary.value = w.summary
                // Unread is taken from the summary here as well as from refreshMessages.
                _unread.value = w.summary.unread
                _isAdmin.value = w.isAdmin; _pendingReview.value = w.pendingReview
                prefs.isAdmin = w.isAdmin
                // The stored user is replaced only when the response includes one.
                w.user?.let { prefs.user = it; _user.value = it }
            }
            _loading.value = false
        }
    }

    suspend fun loadBook(id: String): BookDetailData? = guarded { api.bookGet(id) }

    /**
     * A null card means the save failed and was already toasted, and no refresh happens in that
     * case.
     */
    suspend fun saveBook(fields: Map<String, String>): BookCard? {
        val card = guarded { api.bookSave(fields) }
        if (card != null) refreshWorks()
        return card
    }

    suspend fun publishBook(id: String, published: Boolean): Boolean? {
        val ok = guarded { api.bookPublish(id, published) }
        if (ok != null) refreshWorks()
        return ok
    }

    suspend fun deleteBook(id: String): Boolean? {
        val ok = guarded { api.bookDelete(id); true }
        if (ok != null) refreshWorks()
        return ok
    }

    // ──────────────── 章节 ────────────────

    suspend fun loadChapter(bookId: String, no: Int): ChapterDetail? = guarded { api.chapterGet(bookId, no) }

    /**
     * Catches exceptions itself instead of using guarded, so silent can suppress both success and
     * failure toasts. An expired login is still reported even when silent.
     */
    suspend fun saveChapter(
        bookId: String,
        no: Int,
        title: String,
        content: String,
        published: Boolean,
        silent: Boolean = false,
    ): SaveChapterResult? {
        return try {
            val r = api.chapterSave(bookId, no, title, content, published)
            if (!silent) toast(r.msg.ifBlank { if (published) "已发布" else "已保存" })
            // Drafts are cleared under 0 and under the chapter number the server returned. For
            // example, r.no = 5 clears both key 0 and key 5 for the book.
            prefs.clearDraft(bookId, 0)
            prefs.clearDraft(bookId, r.no)
            r
        } catch (e: AuthExpiredException) {
            clearSession(); toast("登录已过期，请重新登录"); null
        } catch (e: Exception) {
            if (!silent) toast(e.message ?: "保存失败"); null
        }
    }

    /**
     * Yields true on success and null on failure, never false.
     */
    suspend fun deleteChapter(bookId: String, no: Int): Boolean? = guarded { api.chapterDelete(bookId, no); true }

    // ──────────────── 消息 ────────────────

    fun refreshMessages() {
        if (!prefs.loggedIn) return
        viewModelScope.launch {
            // The response destructures into the message list and the unread count.
            guarded { api.messages() }?.let { (list, unread) ->
                _messagesList.value = list
                _unread.value = unread
            }
        }
    }

    suspend fun markRead(id: Int?) {
        // The server result is ignored, and the local list and count are updated either way.
        runCatching { api.messageRead(id) }
        // A null id marks every message read and zeroes the count.
        if (id == null) {
            _messagesList.value = _messagesList.value.map { it.copy(read = 1) }
            _unread.value = 0
        } else {
            val wasUnread = _messagesList.value.any { it.id == id && it.read == 0 }
            _messagesList.value = _messagesList.value.map { if (it.id == id) it.copy(read = 1) else it }
            // The count is decremented only if the message was still unread. coerceAtLeast keeps
            // it from going negative, so 0 stays 0.
            if (wasUnread) _unread.value = (_unread.value - 1).coerceAtLeast(0)
        }
    }

    // ──────────────── 统计 ────────────────

    fun refreshStats() {
        if (!prefs.loggedIn) return
        viewModelScope.launch {
            guarded { api.stats() }?.let {
                _stats.value = it
                // Stored as JSON so cachedStats can parse it back when _stats is empty.
                prefs.statsCache = api.gson.toJson(it)     // 缓存一份，网络失败时离线可看
            }
        }
    }

    /** 在线优先、离线回退缓存。 */
    fun cachedStats(): Stats? = _stats.value ?: prefs.statsCache?.let { runCatching { api.gson.fromJson(it, Stats::class.java) }.getOrNull() }

    // ──────────────── 合同 ────────────────

    suspend fun applyContract(bookId: String): Boolean? {
        val ok = guarded { api.contractApply(bookId); true }
        if (ok != null) refreshWorks()
        return ok
    }

    suspend fun contractOf(bookId: String): Pair<String, String>? =
        guarded { api.contractGet(bookId) }?.let { (info, _) -> info.status to info.note }

    fun refreshContracts() {
        if (!prefs.loggedIn) return
        viewModelScope.launch {
            _loading.value = true
            guarded { api.adminContracts() }?.let { _contracts.value = it }
            _loading.value = false
        }
    }

    suspend fun review(id: Int, approve: Boolean, note: String): Boolean? {
        val ok = guarded { api.adminReview(id, if (approve) "approve" else "reject", note); true }
        // Refreshes both the admin contract list and the works, since a review changes both.
        if (ok != null) { refreshContracts(); refreshWorks() }
        return ok
    }
}
