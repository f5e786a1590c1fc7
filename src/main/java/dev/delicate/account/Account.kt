package dev.delicate.account

import java.util.UUID

/**
 * One saved login. The token is only ever a secret for premium accounts: offline ones have none,
 * they are just a name the player chooses.
 */
class Account(
    val type: AccountType,
    val name: String,
    val uuid: UUID,
    /** This account's secret, opened in memory. Empty when the sealed one could not be opened here. */
    val token: String,
    /** What is on disk when it could not be opened here. Kept so saving from this machine does not
     *  erase a login that was sealed somewhere else. */
    val sealedToken: String = "",
) {

    /**
     * Stored by name in accounts.json and read back with valueOf, so renaming a constant stops
     * saved entries loading.
     */
    enum class AccountType { OFFLINE, SESSION, MICROSOFT }
}
