/*
 * Update offer data, Serializable so it can travel as an Intent extra.
 */
package com.galravex.update.bean

import java.io.Serializable

class UpgradeResponse(
    var version: String? = null,
    var updateContent: String? = null,
    var downloadUrl: String? = null,
    var status: Int = 0
) : Serializable
