/*
 * Holds shared choice lists for categories, book status and cover colour pairs, plus helpers that
 * format word counts and chapter titles for display.
 */
package com.drarilix.writer.data

val CATEGORIES = listOf("都市职场", "玄幻奇幻", "科幻未来", "悬疑推理", "历史军事", "国学经典", "其他")
val BOOK_STATUS = listOf("连载中", "已完结")
val COVER_SWATCHES = listOf(
    "#2eb67d" to "#16855a", "#5b8def" to "#3a63c9", "#8e5bd6" to "#6b3fb8",
    "#e8853a" to "#c26420", "#d94f70" to "#b03352", "#3f4a5a" to "#242c38",
    "#00a6a6" to "#007d7d", "#f09819" to "#d67708"
)

/**
 * Counts of 10000 or more are shown in units of 万 with one decimal, so 12345 becomes "1.2 万字".
 * Smaller counts stay whole, as in "999 字".
 */
fun formatWords(words: Long): String =
    if (words >= 10000) "%.1f 万字".format(words / 10000f) else "$words 字"

/**
 * A null or blank title falls back to the numbered form, so chapter 3 shows "第3章".
 */
fun chapterTitle(no: Int, title: String?): String =
    if (title.isNullOrBlank()) "第${no}章" else title
