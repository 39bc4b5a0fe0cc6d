package com.drabevan.notes.core

/** Tall variant of [LumiWidget]. */
class LumiTallWidget : LumiWidget()
