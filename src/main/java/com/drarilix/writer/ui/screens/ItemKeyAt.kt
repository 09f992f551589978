/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.data.ContractItem

private class ItemKeyAt(
    private val key: (ContractItem) -> Any?,
    private val items: List<ContractItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
