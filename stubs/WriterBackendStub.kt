/*
 * A stand-in for the writer site's JSON backend (api.php), kept in memory, for the tests and the
 * README's start. Admins are the usernames passed to the constructor.
 */
package com.drarilix.writer.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.TreeMap
import java.util.UUID
import kotlin.random.Random

class WriterBackendStub(private val admins: Set<String> = emptySet()) {

    // Gson sends User, Chapter, Message and Book by their fields, less the @Transient ones
    private class User(val id: Int, val username: String, @Transient val password: String?, val nickname: String, val source: String) {
        var phone = ""
        val color = listOf("#2eb67d", "#5b8def", "#8e5bd6", "#e8853a", "#d94f70", "#00a6a6")[id % 6]
        val wechatBound = false
        @Transient val created: LocalDate = LocalDate.now()
        @Transient val log = HashMap<LocalDate, Long>()  // words added per local day
        fun on(d: LocalDate) = log[d] ?: 0L
    }

    private class Chapter(val no: Int) {
        var title = ""; var content = ""; var words = 0; var published = 0; var updatedAt = 0L
    }

    private class Book(val id: String, @Transient val owner: User, val createdAt: Long) {
        var title = ""; var subtitle: String? = null; var description: String? = null; var category: String? = null
        var status: String? = null; var tags = listOf<String>(); var coverFrom: String? = null; var coverTo: String? = null
        var published = 0; var updatedAt = createdAt; var signed = 0
        @Transient val chs = TreeMap<Int, Chapter>()
        @Transient var contract: Contract? = null  // the latest signing application
        fun words() = chs.values.sumOf { it.words.toLong() }
        fun publishedChapters() = chs.values.count { it.published == 1 }
    }

    private class Contract(val id: Int, val book: Book) {
        var status = "pending"; var note = ""; var createdAt = 0L; var reviewedAt = 0L
    }

    private class Message(val id: Int, @Transient val user: User, val type: String, val title: String, val body: String, val createdAt: Long) {
        var read = 0
    }

    private val gson = Gson()
    private val lock = Any()
    private val users = mutableListOf<User>()
    private val tokens = HashMap<String, User>()
    private val books = LinkedHashMap<String, Book>()
    private val messages = mutableListOf<Message>()
    private val codes = HashMap<String, Pair<String, Long>>()  // phone -> code, expiry millis
    private var seq = 0
    private var server: HttpServer? = null

    /** Listens on a free port of 127.0.0.1; returns the base URL (the app appends "/api.php"). */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/novel"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val f = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val json = try {
            if (!ex.requestURI.path.endsWith("/api.php")) error("接口不存在")
            synchronized(lock) { gson.toJson(mapOf("ok" to true) + act(f["action"].orEmpty(), f, ex.requestHeaders.getFirst("X-Token"))) }
        } catch (e: Exception) {
            gson.toJson(mapOf("ok" to false, "msg" to (e.message ?: "$e")))
        }
        val bytes = json.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
    }

    private fun act(action: String, f: Map<String, String>, token: String?): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        val today = LocalDate.now()
        val u by lazy { token?.let { tokens[it] } ?: error("未登录") }
        val admin by lazy { u.username in admins }
        val b by lazy { book(u, f["id"] ?: f["bookId"]) }
        return when (action) {
            "login" -> session(users.find { it.password != null && it.username == f["username"] && it.password == f["password"] }
                ?: error("用户名或密码错误"))
            "register" -> {
                val name = f["username"].orEmpty().trim()
                if (name.isEmpty() || f["password"].isNullOrEmpty()) error("请填写用户名和密码")
                if (users.any { it.username == name }) error("用户名已被占用")
                session(newUser(name, f["password"], f["nickname"].orEmpty().trim().ifEmpty { name }, "password"))
            }
            "logout" -> { tokens.remove(token.orEmpty()); emptyMap() }
            "auth_config" -> mapOf("phone" to mapOf("smsReady" to false, "dev" to true), "wechat" to mapOf("enabled" to false, "appId" to ""))
            "phone_send" -> {
                val phone = f["phone"].orEmpty()
                if (!phone.matches(Regex("1[3-9]\\d{9}"))) error("手机号格式不正确")
                val code = "${Random.nextInt(1_000_000)}".padStart(6, '0')
                codes[phone] = code to System.currentTimeMillis() + 5 * 60_000
                mapOf("devCode" to code)
            }
            "phone_login" -> {
                val phone = checkCode(f)
                var name = phone; var i = 0
                while (users.any { it.username == name }) name = "${phone}_${++i}"
                session(users.find { it.phone == phone } ?: newUser(name, null, "用户${phone.takeLast(4)}", "phone").also { it.phone = phone })
            }
            "phone_bind" -> {
                val phone = checkCode(f)
                if (users.any { it !== u && it.phone == phone }) error("该手机号已绑定其他账号")
                u.phone = phone
                mapOf("user" to u)
            }
            "writer_books" -> {
                val mine = myBooks(u)
                val month = u.log.filterKeys { it.withDayOfMonth(1) == today.withDayOfMonth(1) }.values
                mapOf("user" to u, "isAdmin" to admin, "pendingReview" to if (admin) contracts().count { it.status == "pending" } else 0,
                    "books" to mine.map { card(it) }, "summary" to mapOf(
                        "books" to mine.size, "chapters" to mine.sumOf { it.chs.size }, "words" to mine.sumOf { it.words() },
                        "todayWords" to u.on(today), "monthWords" to month.sum(), "checkinDays" to month.count { it > 0 },
                        "unread" to messages.count { it.user === u && it.read == 0 },
                        "days" to today.toEpochDay() - u.created.toEpochDay() + 1))
            }
            "writer_book_get" -> mapOf("book" to card(b), "chapters" to b.chs.values.map { tree(it, "content") })
            "writer_book_save" -> {
                val bk = if (f["id"].isNullOrBlank()) Book("${++seq}", u, now) else b
                val title = f["title"]?.trim() ?: bk.title
                if (title.isBlank()) error("请填写作品名称")
                books[bk.id] = bk
                bk.title = title
                f["subtitle"]?.let { bk.subtitle = it }; f["description"]?.let { bk.description = it }
                f["category"]?.let { bk.category = it }; f["status"]?.let { bk.status = it }
                f["coverFrom"]?.let { bk.coverFrom = it }; f["coverTo"]?.let { bk.coverTo = it }
                f["tags"]?.let { t -> bk.tags = t.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() } }
                bk.updatedAt = now
                mapOf("book" to card(bk))
            }
            "writer_book_publish" -> {
                b.published = if (f["published"] == "1") 1 else 0
                mapOf("published" to b.published)
            }
            "writer_book_delete" -> { books.remove(b.id); emptyMap() }
            "writer_chapter_get" -> mapOf("chapter" to chapter(b, f["no"]))
            "writer_chapter_save" -> {
                val no = f["no"]?.toIntOrNull()?.takeIf { it >= 0 } ?: error("章节不存在")
                val c = b.chs[no] ?: Chapter(if (no > 0) no else if (b.chs.isEmpty()) 1 else b.chs.lastKey() + 1)
                b.chs[c.no] = c
                val content = f["content"] ?: c.content
                val words = content.count { !it.isWhitespace() }
                if (words > c.words) u.log[today] = u.on(today) + words - c.words
                f["title"]?.let { c.title = it }
                if (f["published"] == "1") c.published = 1  // a plain save keeps a published chapter published
                c.content = content; c.words = words; c.updatedAt = now; b.updatedAt = now
                tree(c, "title", "content").asMap()
            }
            "writer_chapter_delete" -> { b.chs.remove(chapter(b, f["no"]).no); b.updatedAt = now; emptyMap() }
            "writer_messages" -> {
                val mine = messages.filter { it.user === u }.reversed()
                mapOf("messages" to mine, "unread" to mine.count { it.read == 0 })
            }
            "writer_message_read" -> {
                messages.filter { it.user === u && (f["id"].isNullOrBlank() || "${it.id}" == f["id"]) }.forEach { it.read = 1 }
                emptyMap()
            }
            "writer_stats" -> {
                val mine = myBooks(u)
                val daily = (6L downTo 0L).map { today.minusDays(it) }.map {
                    mapOf("date" to "$it".substring(5), "words" to u.on(it), "pv" to 0, "uv" to 0)
                }
                mapOf("stats" to mapOf("totalWords" to u.log.values.sum(), "totalChapters" to mine.sumOf { it.chs.size },
                    "publishedChapters" to mine.sumOf { it.publishedChapters() }, "books" to mine.size,
                    "signedBooks" to mine.count { it.signed == 1 }, "daily" to daily, "readers" to 0, "readers7" to 0, "views" to 0,
                    "topChapters" to emptyList<Any>(), "todayWords" to u.on(today)))
            }
            "writer_contract_apply" -> {
                if (b.signed == 1) error("作品已签约")
                if (b.contract?.status == "pending") error("签约申请审核中")
                if (b.publishedChapters() < 3 || b.words() < 3000) error("需已发布 3 章且累计满 3000 字才能申请签约")
                b.contract = (b.contract ?: Contract(++seq, b)).apply { status = "pending"; note = ""; createdAt = now; reviewedAt = 0 }
                mapOf("msg" to "已提交签约申请，等待审核")
            }
            "writer_contract_get" -> {
                val c = b.contract
                val at = c?.reviewedAt?.takeIf { it > 0 } ?: c?.createdAt ?: 0L
                mapOf("contract" to mapOf("status" to (c?.status ?: "none"), "note" to c?.note.orEmpty(), "at" to at), "signed" to b.signed)
            }
            "admin_contracts" -> {
                if (!admin) error("无权限")
                mapOf("contracts" to contracts().sortedWith(compareBy<Contract> { it.status != "pending" }.thenByDescending { it.createdAt }).map {
                    val bk = it.book
                    mapOf("id" to it.id, "bookId" to bk.id, "title" to bk.title, "author" to bk.owner.nickname, "username" to bk.owner.username,
                        "coverFrom" to bk.coverFrom, "coverTo" to bk.coverTo, "status" to it.status, "note" to it.note, "words" to bk.words(),
                        "chapters" to bk.chs.size, "publishedChapters" to bk.publishedChapters(), "readers" to 0,
                        "createdAt" to it.createdAt, "reviewedAt" to it.reviewedAt)
                })
            }
            "admin_review" -> {
                if (!admin) error("无权限")
                val c = contracts().find { it.id == f["id"]?.toIntOrNull() } ?: error("申请不存在")
                val ok = when (f["act"]) { "approve" -> true; "reject" -> false; else -> error("未知操作") }
                if (c.status != "pending") error("该申请已处理")
                val note = f["note"].orEmpty().trim()
                c.status = if (ok) "approved" else "rejected"; c.note = note; c.reviewedAt = now
                if (ok) c.book.signed = 1
                val body = "《${c.book.title}》的签约申请" + if (ok) "已通过审核" else "未通过" + (if (note.isEmpty()) "" else "：$note")
                messages += Message(messages.size + 1, c.book.owner, "审核提醒", if (ok) "签约申请已通过" else "签约申请未通过", body, now)
                mapOf("msg" to if (ok) "已通过" else "已驳回")
            }
            else -> error("未知操作：$action")
        }
    }

    private fun newUser(name: String, pass: String?, nick: String, source: String) =
        User(users.size + 1, name, pass, nick, source).also { users += it }

    private fun session(u: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return mapOf("token" to token, "user" to u)
    }

    private fun checkCode(f: Map<String, String>): String {
        val phone = f["phone"].orEmpty()
        val c = codes[phone]
        if (c == null || c.first != f["code"] || c.second < System.currentTimeMillis()) error("验证码错误或已过期")
        codes.remove(phone)
        return phone
    }

    private fun contracts() = books.values.mapNotNull { it.contract }

    private fun myBooks(u: User) = books.values.filter { it.owner === u }.sortedByDescending { it.updatedAt }

    private fun book(u: User, id: String?) = books[id.orEmpty()]?.takeIf { it.owner === u } ?: error("作品不存在")

    private fun chapter(b: Book, no: String?) = no?.toIntOrNull()?.let { b.chs[it] } ?: error("章节不存在")

    private fun tree(o: Any, vararg drop: String) = gson.toJsonTree(o).asJsonObject.apply { drop.forEach { remove(it) } }

    private fun card(b: Book) = tree(b).apply {
        val last = b.chs.lastEntry()?.value
        addProperty("chapters", b.chs.size); addProperty("words", b.words()); addProperty("latestNo", last?.no ?: 0)
        addProperty("latestTitle", last?.title); addProperty("latestPublished", last?.published ?: 0)
        addProperty("contractStatus", b.contract?.status); addProperty("contractNote", b.contract?.note.orEmpty())
        listOf("readers", "views", "readers7", "score").forEach { addProperty(it, 0) }
    }
}
