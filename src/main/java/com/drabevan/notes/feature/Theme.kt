package com.drabevan.notes.feature

import androidx.compose.ui.graphics.Color

// The app's colours; the capitalised names used by the editor and the private space are the same
// colours (PrivateAccent is declared in PrivateSpace.kt).
val gold = Color(0xFFFFB400)
val ink = Color(0xFF171717)
val muted = Color(0xFF858585)
val notesBg = Color(0xFFFFFBF2)
val todoBg = Color(0xFFF6F7F9)
val overdue = Color(0xFFD74738)
val privateAccent = PrivateAccent

// Own JVM getter names, since getGold() etc. are taken by the lower-case names.
@get:JvmName("getGoldColor") val Gold = gold
@get:JvmName("getInkColor") val Ink = ink
@get:JvmName("getMutedColor") val Muted = muted
@get:JvmName("getNotesBgColor") val NotesBg = notesBg
