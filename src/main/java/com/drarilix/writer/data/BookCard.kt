/*
 * Summarizes one book's metadata, reading stats and contract state. Every field has a default, so
 * a BookCard can be built with no arguments. The getters below derive null-safe tags, an online
 * flag and a formatted word count.
 */
package com.drarilix.writer.data

data class BookCard(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val description: String? = null,
    val category: String? = null,
    val tags: List<String>? = null,
    val status: String? = null,
    val coverFrom: String? = null,
    val coverTo: String? = null,
    val published: Int = 0,
    val score: Double = 0.0,
    val chapters: Int = 0,
    val words: Long = 0,
    val latestNo: Int = 0,
    val latestTitle: String? = null,
    val latestPublished: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val signed: Int = 0,
    val contractStatus: String? = null,
    val contractNote: String? = null,
    val readers: Int = 0,
    val views: Int = 0,
    val readers7: Int = 0,
) {
    /**
     * Turns a null tag list into an empty list, so callers can iterate without a null check.
     */
    val tagList: List<String> get() = tags ?: emptyList()
    /**
     * Only the exact value 1 counts as online; 0 or any other value reads as offline.
     */
    val online: Boolean get() = published == 1
    /**
     * Calls formatWords on each access; the result is not cached.
     */
    val wordsText: String get() = formatWords(words)
}
