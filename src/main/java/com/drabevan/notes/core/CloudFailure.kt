/*
 * Exception carrying the HTTP status and an error code with its message.
 */
package com.drabevan.notes.core

class CloudFailure(val status: Int, val code: String, message: String) : Exception(message)
