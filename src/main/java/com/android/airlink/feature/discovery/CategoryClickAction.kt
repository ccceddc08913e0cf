/*
 * A class usable wherever a click lambda is expected. Invoking it fires a GET_CONTENT intent for
 * the category's MIME type, and logs a warning instead of crashing when no app handles it. It uses
 * plain startActivity, so no picked result comes back here.
 */
package com.android.airlink.feature.discovery

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.android.airlink.core.logging.AirLinkLogger

/** Opens the phone's own browser of files of the category's MIME type. */
class CategoryClickAction(
    private val category: FileCategory,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // NEW_TASK lets the picker start even from a non-Activity context.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType(category.mimeType)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AirLinkLogger.w("CategoryClickAction", "No app browses ${category.mimeType}")
        }
    }
}
