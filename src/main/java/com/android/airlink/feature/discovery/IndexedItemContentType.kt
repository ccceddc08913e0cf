package com.android.airlink.feature.discovery

/**
 * Gives every item the same null content type, so all indices share one type.
 */
class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
