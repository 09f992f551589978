/*
 * Describes one chapter by its number, title, word count, published value and update time.
 */
package com.drarilix.writer.data

data class ChapterItem(
    val no: Int = 0,
    val title: String = "",
    val words: Int = 0,
    val published: Int = 0,
    val updatedAt: Long = 0,
)
