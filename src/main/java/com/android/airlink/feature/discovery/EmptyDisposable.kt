/*
 * DisposableEffect result whose dispose does nothing, for effects without cleanup.
 */
package com.android.airlink.feature.discovery

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
