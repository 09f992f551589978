/*
 * Holds a saved chapter's outcome; every field defaults to zero or empty.
 */
package com.drarilix.writer.data

data class SaveChapterResult(
    val no: Int = 0, val words: Int = 0, val published: Int = 0, val updatedAt: Long = 0, val msg: String = ""
)
