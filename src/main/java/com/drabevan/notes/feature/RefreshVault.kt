package com.drabevan.notes.feature

import com.drabevan.notes.core.PrivateVault

/** 刷新金库元数据。 */
internal fun refreshVault(vault: PrivateVault): Boolean = vault.refreshMetadata()
