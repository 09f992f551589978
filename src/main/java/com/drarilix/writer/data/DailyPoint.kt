/*
 * Holds one day's word count and its pv and uv counts, keyed by a date string.
 */
package com.drarilix.writer.data

data class DailyPoint(val date: String = "", val words: Long = 0, val pv: Int = 0, val uv: Int = 0)
