/*
 * Pairs a book with its chapters; the defaults give an empty book and no chapters.
 */
package com.drarilix.writer.data

data class BookDetailData(
    val book: BookCard = BookCard(),
    val chapters: List<ChapterItem> = emptyList(),
)
