/*
 * Maps the mode string to the vault operation; any unmatched string unlocks.
 */
package com.drabevan.notes.feature

import com.drabevan.notes.core.PrivateVault

// 按模式设置、重置或解锁隐私空间
internal suspend fun runVaultAttempt(
    attempt: String,
    vault: PrivateVault,
    password: String,
    accountPassword: String,
) {
    // Only the reset branch uses accountPassword.
    when (attempt) {
        "setup" -> vault.setup(password)
        "reset" -> vault.reset(accountPassword, password)
        else -> vault.unlock(password)
    }
}
