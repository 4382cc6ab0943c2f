// Stands in for the Anko library (org.jetbrains.anko, not served by any registry here): Menu.itemsSequence()
package org.jetbrains.anko

import android.view.Menu
import android.view.MenuItem

/**
 * Size is read once and resizing goes unchecked, unlike Anko, which throws.
 */
fun Menu.itemsSequence(): Sequence<MenuItem> = (0 until size()).asSequence().map { getItem(it) }
