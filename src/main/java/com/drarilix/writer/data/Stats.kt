package com.drarilix.writer.data

/** 创作数据 */
data class Stats(
    val totalWords: Long = 0,
    val todayWords: Long = 0,
    val totalChapters: Int = 0,
    val publishedChapters: Int = 0,
    val books: Int = 0,
    val signedBooks: Int = 0,
    val daily: List<DailyPoint> = emptyList(),
    val readers: Int = 0,
    val readers7: Int = 0,
    val views: Int = 0,
    val topChapters: List<TopChapter> = emptyList(),
)
