/*
 * The palette of Theme.kt under the lower-case names most screens import (a file of its own, so
 * the JVM getters of Brand and brand don't clash).
 */
package com.drarilix.writer.ui.theme

val brand = Brand
val brandDeep = BrandDeep
val paper = Paper
val cardWhite = CardWhite
val ink = Ink
val inkSoft = InkSoft
val line = Line
val gold = Gold
