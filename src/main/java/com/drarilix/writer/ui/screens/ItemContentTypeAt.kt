/*
 * Adapts a per-item content-type function to an index lookup by reading the item at that position
 * first.
 */
package com.drarilix.writer.ui.screens

import com.drarilix.writer.data.ContractItem

private class ItemContentTypeAt(
    private val contentType: (ContractItem) -> Any?,
    private val items: List<ContractItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
