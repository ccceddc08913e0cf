package com.android.airlink.feature.discovery

/**
 * Ignores the item and always returns null as its key.
 */
object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
