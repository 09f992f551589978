/*
 * Holds a contract's status, which defaults to "none", with a note and a timestamp.
 */
package com.drarilix.writer.data

data class ContractInfo(
    val status: String = "none",
    val note: String = "",
    val at: Long = 0,
)
