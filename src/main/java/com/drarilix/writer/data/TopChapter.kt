/*
 * A chapter entry with book, number, title and pv/uv counts, all defaulted.
 */
package com.drarilix.writer.data

data class TopChapter(val book: String = "", val no: Int = 0, val title: String = "", val pv: Int = 0, val uv: Int = 0)
