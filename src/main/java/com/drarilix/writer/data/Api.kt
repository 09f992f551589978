/*
 * Wraps a JSON backend reached by form-encoded POSTs. Every call goes through post, which builds
 * the URL from prefs.baseUrl plus an action query parameter, attaches the stored token, runs on
 * the IO dispatcher and turns any envelope without ok=true into an exception. The typed methods
 * then read fields from the returned JsonObject, each inside runCatching, so a missing or
 * malformed field falls back to a default instead of failing the call. Prefs is shared state: the
 * base URL and token are read on every request, and logout clears token, user and admin. The
 * login-style methods return the token without saving it, so callers must store it before
 * authenticated calls.
 */
package com.drarilix.writer.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 主站 API 客户端。
 * 全部为 POST application/x-www-form-urlencoded，请求 {baseUrl}/api.php。
 * 登录后自动带上 X-Token 请求头。
 */
class Api(private val prefs: Prefs) {

    /**
     * A single client is reused by every request, with a 12-second connect timeout and a 30-second
     * read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val gson = Gson()

    private fun endpoint(action: String): String {
        val base = prefs.baseUrl.trimEnd('/') + "/api.php"
        return base.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("action", action)?.build()?.toString()
            ?: throw ApiException("服务地址无效：${prefs.baseUrl}")
    }

    /** 核心请求：返回 JsonObject；登录过期抛 AuthExpiredException；失败抛 ApiException */
    suspend fun post(action: String, fields: Map<String, String> = emptyMap()): JsonObject {
        return withContext(Dispatchers.IO) {
            // An empty fields map still sends a POST, just with an empty form body.
            val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
            val req = Request.Builder().url(endpoint(action)).post(form).apply {
                // The token is read when the request is built, so a token saved after login
                // applies to the next call; with an empty token the header is left off.
                if (prefs.token.isNotEmpty()) header("X-Token", prefs.token)
            }.build()

            // HTTP status is never checked, so a non-2xx reply with a JSON body is parsed like any
            // other. Any transport error, or a body that is not a JSON object, becomes one generic
            // ApiException. The blank-body ApiException is rethrown first so its status-code
            // message survives.
            val json = try {
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (text.isBlank()) throw ApiException("服务无响应（${resp.code}）")
                    JsonParser.parseString(text).asJsonObject
                }
            } catch (e: ApiException) { throw e }
            catch (e: Exception) { throw ApiException("网络连接失败，请检查网络或服务地址") }

            // A missing, null or non-boolean ok counts as failure.
            val ok = runCatching { json.get("ok")?.asBoolean }.getOrNull() ?: false
            if (!ok) {
                val msg = runCatching { json.get("msg")?.asString }.getOrNull().orEmpty()
                // Only a msg containing the expiry phrase or exactly equal to the not-logged-in
                // text raises AuthExpiredException. Every other failure is an ApiException, and a
                // blank msg gets a default text.
                if (msg.contains("登录已过期") || msg == "未登录") throw AuthExpiredException(msg)
                throw ApiException(msg.ifBlank { "请求失败" })
            }
            json
        }
    }

    // ===== 认证 =====
    suspend fun login(username: String, password: String): Pair<String, WriterUser?> {
        val j = post("login", mapOf("username" to username, "password" to password))
        // Reaching here means the server said ok, yet the token can still be "" and the user null
        // if those fields are absent or malformed.
        val token = runCatching { j.get("token")?.asString }.getOrNull() ?: ""
        val user = runCatching { gson.fromJson(j.get("user"), WriterUser::class.java) }.getOrNull()
        return token to user
    }

    suspend fun register(username: String, password: String, nickname: String): Pair<String, WriterUser?> {
        val j = post("register", mapOf(
            "username" to username, "password" to password, "nickname" to nickname))
        val token = runCatching { j.get("token")?.asString }.getOrNull() ?: ""
        val user = runCatching { gson.fromJson(j.get("user"), WriterUser::class.java) }.getOrNull()
        return token to user
    }

    suspend fun logout() {
        // runCatching swallows any failure of the server call, so local credentials are always
        // cleared.
        runCatching { post("logout") }
        prefs.token = ""; prefs.user = null; prefs.isAdmin = false
    }

    // ===== 手机号登录/注册 =====
    data class AuthConfig(
        val phoneEnabled: Boolean = false,
        val phoneDev: Boolean = false,
        val wxEnabled: Boolean = false,
        val wxAppId: String = "",
    )

    /**
     * Any failure, including network or auth errors, yields the all-false default config instead
     * of throwing.
     */
    suspend fun authConfig(): AuthConfig = runCatching {
        val j = post("auth_config")
        val p = j.getAsJsonObject("phone"); val w = j.getAsJsonObject("wechat")
        AuthConfig(
            phoneEnabled = p?.get("smsReady")?.asBoolean ?: false,
            phoneDev = p?.get("dev")?.asBoolean ?: false,
            wxEnabled = w?.get("enabled")?.asBoolean ?: false,
            wxAppId = w?.get("appId")?.takeIf { !it.isJsonNull }?.asString ?: "",
        )
    }.getOrDefault(AuthConfig())

    /** 发短信验证码，返回 devCode（没有时为 null） */
    suspend fun sendSmsCode(phone: String): String? {
        val j = post("phone_send", mapOf("phone" to phone, "scene" to "login"))
        // Null when devCode is absent, JSON null or not a string.
        return runCatching { j.get("devCode")?.takeIf { !it.isJsonNull }?.asString }.getOrNull()
    }

    /** 手机号登录，返回 (token, user) */
    suspend fun phoneLogin(phone: String, code: String): Pair<String, WriterUser?> {
        val j = post("phone_login", mapOf("phone" to phone, "code" to code))
        val token = runCatching { j.get("token")?.asString }.getOrNull() ?: ""
        val user = runCatching { gson.fromJson(j.get("user"), WriterUser::class.java) }.getOrNull()
        return token to user
    }

    /** 当前账号绑定 / 更换手机号 */
    suspend fun bindPhone(phone: String, code: String): WriterUser? {
        val j = post("phone_bind", mapOf("phone" to phone, "code" to code))
        return runCatching { gson.fromJson(j.get("user"), WriterUser::class.java) }.getOrNull()
    }

    // ===== 作品 =====
    suspend fun writerBooks(): WriterBooksData {
        val j = post("writer_books")
        return WriterBooksData(
            user = runCatching { gson.fromJson(j.get("user"), WriterUser::class.java) }.getOrNull(),
            isAdmin = runCatching { j.get("isAdmin")?.asBoolean }.getOrNull() ?: false,
            pendingReview = runCatching { j.get("pendingReview")?.asInt }.getOrNull() ?: 0,
            books = runCatching {
                // A missing or malformed books field makes the conversion fail inside runCatching,
                // giving an empty list.
                gson.fromJson(j.get("books"), Array<BookCard>::class.java).toList()
            }.getOrNull() ?: emptyList(),
            summary = runCatching { gson.fromJson(j.get("summary"), Summary::class.java) }.getOrNull()
                ?: Summary()
        )
    }

    suspend fun bookGet(id: String): BookDetailData {
        val j = post("writer_book_get", mapOf("id" to id))
        return BookDetailData(
            book = runCatching { gson.fromJson(j.get("book"), BookCard::class.java) }.getOrNull()
                ?: BookCard(),
            chapters = runCatching {
                gson.fromJson(j.get("chapters"), Array<ChapterItem>::class.java).toList()
            }.getOrNull() ?: emptyList()
        )
    }

    suspend fun bookSave(fields: Map<String, String>): BookCard {
        val j = post("writer_book_save", fields)
        return runCatching { gson.fromJson(j.get("book"), BookCard::class.java) }.getOrNull()
            ?: BookCard()
    }

    /** 发布 / 下架。返回最终是否已发布 */
    suspend fun bookPublish(id: String, published: Boolean): Boolean {
        // Booleans are sent as "1" or "0", a convention shared with chapterSave.
        val j = post("writer_book_publish", mapOf("id" to id, "published" to (if (published) "1" else "0")))
        // The result comes from the server's reply, not the request: an absent or non-integer
        // published gives false.
        return (runCatching { j.get("published")?.asInt }.getOrNull() ?: 0) == 1
    }

    suspend fun bookDelete(id: String) { post("writer_book_delete", mapOf("id" to id)) }

    // ===== 章节 =====
    suspend fun chapterGet(bookId: String, no: Int): ChapterDetail? {
        val j = post("writer_chapter_get", mapOf("bookId" to bookId, "no" to no.toString()))
        val obj = j.get("chapter")
        // An absent or JSON-null chapter returns null, and so does a chapter that fails to parse,
        // so callers cannot tell the two apart.
        if (obj == null || obj.isJsonNull) return null
        return runCatching { gson.fromJson<ChapterDetail>(obj, ChapterDetail::class.java) }.getOrNull()
    }

    suspend fun chapterSave(bookId: String, no: Int, title: String, content: String, published: Boolean): SaveChapterResult {
        val j = post("writer_chapter_save", mapOf(
            "bookId" to bookId, "no" to no.toString(), "title" to title,
            "content" to content, "published" to (if (published) "1" else "0")))
        return SaveChapterResult(
            no = runCatching { j.get("no")?.asInt }.getOrNull() ?: no,
            words = runCatching { j.get("words")?.asInt }.getOrNull() ?: 0,
            published = runCatching { j.get("published")?.asInt }.getOrNull() ?: 0,
            updatedAt = runCatching { j.get("updatedAt")?.asLong }.getOrNull() ?: 0L,
            msg = runCatching { j.get("msg")?.asString }.getOrNull() ?: ""
        )
    }

    suspend fun chapterDelete(bookId: String, no: Int) {
        post("writer_chapter_delete", mapOf("bookId" to bookId, "no" to no.toString()))
    }

    // ===== 消息 =====
    suspend fun messages(): Pair<List<MessageItem>, Int> {
        val j = post("writer_messages")
        val list = runCatching {
            gson.fromJson(j.get("messages"), Array<MessageItem>::class.java).toList()
        }.getOrNull() ?: emptyList()
        // The unread count defaults to 0 when absent, independently of whether the list parsed.
        return list to (runCatching { j.get("unread")?.asInt }.getOrNull() ?: 0)
    }

    /** id 为空时不带 id 参数 */
    suspend fun messageRead(id: Int? = null) {
        // A null id sends an empty form, so no id field reaches the server.
        post("writer_message_read", if (id == null) emptyMap() else mapOf("id" to id.toString()))
    }

    // ===== 数据统计 / 签约 =====
    suspend fun stats(): Stats {
        val j = post("writer_stats")
        return runCatching { gson.fromJson(j.get("stats"), Stats::class.java) }.getOrNull() ?: Stats()
    }

    suspend fun contractApply(id: String): String {
        val j = post("writer_contract_apply", mapOf("id" to id))
        // Falls back to a fixed confirmation text when the reply has no msg.
        return runCatching { j.get("msg")?.asString }.getOrNull() ?: "已提交"
    }

    suspend fun contractGet(id: String): Pair<ContractInfo, Int> {
        val j = post("writer_contract_get", mapOf("id" to id))
        // Returns a default ContractInfo if parsing fails, and the signed flag defaults to 0.
        return (runCatching { gson.fromJson(j.get("contract"), ContractInfo::class.java) }
            .getOrNull() ?: ContractInfo()) to (runCatching { j.get("signed")?.asInt }.getOrNull() ?: 0)
    }

    // ===== 管理端 =====
    suspend fun adminContracts(): List<ContractItem> {
        val j = post("admin_contracts")
        return runCatching {
            gson.fromJson(j.get("contracts"), Array<ContractItem>::class.java).toList()
        }.getOrNull() ?: emptyList()
    }

    suspend fun adminReview(id: Int, act: String, note: String): String {
        // The numeric id is sent as its decimal string. act and note pass through unchanged.
        val j = post("admin_review", mapOf("id" to id.toString(), "act" to act, "note" to note))
        return runCatching { j.get("msg")?.asString }.getOrNull() ?: "已处理"
    }
}
