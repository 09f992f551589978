/*
 * Holds one chapter's number, title, text and publication state, each defaulting to zero or empty.
 */
package com.drarilix.writer.data

data class ChapterDetail(
    val no: Int = 0,
    val title: String = "",
    val content: String = "",
    val words: Int = 0,
    val published: Int = 0,
    val updatedAt: Long = 0,
)
