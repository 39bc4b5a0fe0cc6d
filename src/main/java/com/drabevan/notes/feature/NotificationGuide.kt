/*
 * Holds a guide's display name and its steps in one string.
 */
package com.drabevan.notes.feature

internal data class NotificationGuide(val name: String, val steps: String)
