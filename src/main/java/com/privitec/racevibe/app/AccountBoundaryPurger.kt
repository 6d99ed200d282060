package com.privitec.racevibe.app

/**
 * Removes account-scoped data at account lifecycle boundaries.
 */
interface AccountBoundaryPurger {
    /**
     * Returns nothing, so callers cannot tell whether anything was removed.
     */
    fun purge()
}
