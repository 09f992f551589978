/*
 * Holds login switches and a WeChat app id, all defaulting to off or empty.
 */
package com.drarilix.writer.data

data class AuthConfig(
    val smsReady: Boolean = false,
    val devMode: Boolean = false,
    val wechatEnabled: Boolean = false,
    val wechatAppId: String = "",
)
