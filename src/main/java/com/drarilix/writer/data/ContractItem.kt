/*
 * Describes one book's contract application: the book and author identity, optional cover values,
 * a review status that starts as "pending", and a note. It also carries word, chapter and reader
 * counts, with creation and review times.
 */
package com.drarilix.writer.data

data class ContractItem(
    val id: Int = 0,
    val bookId: String = "",
    val title: String = "",
    val author: String = "",
    val username: String = "",
    val coverFrom: String? = null,
    val coverTo: String? = null,
    val status: String = "pending",
    val note: String = "",
    val words: Long = 0,
    val chapters: Int = 0,
    val publishedChapters: Int = 0,
    val readers: Int = 0,
    val createdAt: Long = 0,
    val reviewedAt: Long = 0,
)
