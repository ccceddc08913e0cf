/*
 * Turns a key function of index and item into an index-only lookup over a fixed list.
 */
package com.android.airlink.feature.discovery

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
