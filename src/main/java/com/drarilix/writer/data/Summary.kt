package com.drarilix.writer.data

/** 概览卡片 */
data class Summary(
    val books: Int = 0,
    val chapters: Int = 0,    // 总章节
    val words: Long = 0,      // 总字数
    val todayWords: Long = 0,
    val monthWords: Long = 0,
    val checkinDays: Int = 0,
    val unread: Int = 0,
    val days: Int = 1,
)
