/*
 * Packs the editor's current title, content and dirty flag into one Triple each time it is
 * invoked, so callers read all three together.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class EditorTripleSnapshot(
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>,
) : () -> Triple<String, String, Boolean> {
    override fun invoke(): Triple<String, String, Boolean> = Triple(
        titleState.value,
        contentState.value,
        dirtyState.value,
    )
}
