package com.android.airlink.feature.discovery

/**
 * Ignores the item and always returns null as its content type.
 */
object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
