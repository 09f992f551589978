/*
 * Singleton usable wherever a (String) -> Unit handler is expected.
 */
package com.drarilix.writer

// No-op callback for the send-code result.
internal object SendCodeLambda : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
