/*
 * Groups a writer's user, admin flag, pending count, books and summary; every field has a default.
 */
package com.drarilix.writer.data

data class WriterBooksData(
    val user: WriterUser? = null,
    val isAdmin: Boolean = false,
    val pendingReview: Int = 0,
    val books: List<BookCard> = emptyList(),
    val summary: Summary = Summary()
)
