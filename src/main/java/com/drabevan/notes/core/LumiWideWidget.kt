package com.drabevan.notes.core

/** Wide variant of [LumiWidget]. */
class LumiWideWidget : LumiWidget()
