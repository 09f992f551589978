/*
 * Maps a contract item to its numeric id, usable as a key.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.data.ContractItem

internal object ContractIdSelector : (ContractItem) -> Int {
    override fun invoke(it: ContractItem): Int = it.id
}
