/*
 * Holds a user's account fields, all defaulting to empty, zero or false except source, which
 * defaults to "password".
 */
package com.drarilix.writer.data

data class WriterUser(
    val id: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val color: String = "",
    val phone: String = "",
    val source: String = "password",
    val wechatBound: Boolean = false
)
