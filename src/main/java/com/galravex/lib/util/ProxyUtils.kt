/*
 * Looks up resource ids by name in the caller's own package, for layouts, view ids and strings.
 */
package com.galravex.lib.util

import android.content.Context

object ProxyUtils {
    fun getLayout(context: Context, name: String) = getId(context, name, "layout")

    fun getControl(context: Context, name: String) = getId(context, name, "id")

    fun getString(context: Context, name: String) = getId(context, name, "string")

    private fun getId(context: Context, name: String, type: String): Int {
        // getIdentifier returns 0 when no resource of that name and type exists, so a missing name
        // gives 0 instead of an exception.
        return context.resources.getIdentifier(name, type, context.packageName)
    }
}
