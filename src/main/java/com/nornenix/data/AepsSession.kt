/*
 * Holds the caller's session in process-wide state that outlives each activity.
 * MainActivity.onCreate calls load when the extras carry SSNID, and screens and requests read the
 * values through the getters. Every load overwrites all seven fields at once, so nothing from an
 * earlier session survives a new load.
 */
package com.nornenix.data

import android.os.Bundle

/**
 * The session that a calling app hands in with the launching Intent. Opened from the app's own
 * home page, no session id is handed in and the defaults stand.
 */
object AepsSession {
    private const val DEFAULT_COLOR = "#3F51B5"
    private const val DEFAULT_TITLE = "AEPS"

    private var sessionId = ""
    private var authKey = ""
    private var latitude = ""
    private var longitude = ""
    private var serviceType = ""
    private var colorCode = DEFAULT_COLOR
    private var appTitle = DEFAULT_TITLE

    /** Takes every value from the caller's extras; a missing one goes back to its default. */
    fun load(extras: Bundle) {
        // Bundle.getString with a default also returns the default when the key maps to null, so
        // an explicit null extra still gives "".
        sessionId = extras.getString("SSNID", "")
        authKey = extras.getString("ASKEY", "")
        latitude = extras.getString("LAT", "")
        longitude = extras.getString("LNG", "")
        serviceType = extras.getString("Sertype", "")
        colorCode = extras.getString("ColorCode", DEFAULT_COLOR)
        appTitle = extras.getString("AppTitle", DEFAULT_TITLE)
    }

    fun getSessionId(): String = sessionId
    fun getAuthKey(): String = authKey
    fun getLatitude(): String = latitude
    fun getLongitude(): String = longitude
    fun getServiceType(): String = serviceType
    fun getColorCode(): String = colorCode
    fun getAppTitle(): String = appTitle

    /**
     * An SSNID handed in as an empty string counts as no session, the same as a missing one.
     */
    fun isSessionActive(): Boolean = sessionId != ""
}
