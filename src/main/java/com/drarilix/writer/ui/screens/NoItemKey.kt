/*
 * Key function that returns null for every item, supplying no key.
 */
package com.drarilix.writer.ui.screens

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
