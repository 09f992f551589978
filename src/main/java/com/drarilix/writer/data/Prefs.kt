/*
 * Keeps the writer app's login state, service base URL, per-chapter drafts and a cached stats
 * string in one private SharedPreferences file, each under its own key. Draft keys combine book id
 * and chapter number, so saveDraft, the draft readers and clearDraft must be given the same pair.
 * Every write goes through apply, so it runs asynchronously and is not awaited.
 */
package com.drarilix.writer.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/** 存储登录态(token/用户)、创作服务地址 */
class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("chuantu_writer", Context.MODE_PRIVATE)
    private val gson = Gson()

    var baseUrl: String
        get() = sp.getString("baseUrl", DEFAULT_BASE)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE
        set(value) { sp.edit().putString("baseUrl", value.trim().trimEnd('/')).apply() }

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(value) { sp.edit().putString("token", value).apply() }

    var user: WriterUser?
        get() = sp.getString("user", null)?.let { runCatching { gson.fromJson(it, WriterUser::class.java) }.getOrNull() }
        set(value) { sp.edit().putString("user", value?.let { gson.toJson(it) }).apply() }

    var isAdmin: Boolean
        get() = sp.getBoolean("isAdmin", false)
        set(value) { sp.edit().putBoolean("isAdmin", value).apply() }

    val loggedIn: Boolean
        get() = token.isNotEmpty() && user != null

    // ===== 本地草稿(标题和正文都为空时不保存) =====
    fun saveDraft(bookId: String, no: Int, title: String, content: String) {
        // Returning early means an emptied editor leaves any earlier draft in place.
        if (content.isBlank() && title.isBlank()) return
        sp.edit()
            .putString("draft_${bookId}_$no", content)
            .putString("draftTitle_${bookId}_$no", title)
            .putLong("draftAt_${bookId}_$no", System.currentTimeMillis())
            .apply()
    }

    fun draftContent(bookId: String, no: Int): String? = sp.getString("draft_${bookId}_$no", null)

    fun draftTitle(bookId: String, no: Int): String? = sp.getString("draftTitle_${bookId}_$no", null)

    /**
     * Returns 0 when no draft was saved.
     */
    fun draftAt(bookId: String, no: Int): Long = sp.getLong("draftAt_${bookId}_$no", 0L)

    fun clearDraft(bookId: String, no: Int) {
        sp.edit().remove("draft_${bookId}_$no").remove("draftTitle_${bookId}_$no").remove("draftAt_${bookId}_$no").apply()
    }

    // 清除全部本地草稿
    fun clearAllDrafts() {
        val keys = sp.all.keys.filter { it.startsWith("draft_") || it.startsWith("draftTitle_") || it.startsWith("draftAt_") }
        keys.forEach { sp.edit().remove(it).apply() }
    }

    var statsCache: String?
        get() = sp.getString("statsCache", null)
        set(value) { sp.edit().putString("statsCache", value).apply() }

    companion object {
        const val DEFAULT_BASE = "https://www.writer-site.example/novel"
    }
}
