/*
 * Describes one message by type, title, body, creation time and a read value.
 */
package com.drarilix.writer.data

data class MessageItem(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val createdAt: Long = 0,
    val read: Int = 0,
)
