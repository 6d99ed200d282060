/*
 * Holds one shared AccountSessionAuthority, created when this object is first used.
 */
package com.privitec.racevibe.app

object RaceVibeAccountSessionAuthority {
    val instance: AccountSessionAuthority = AccountSessionAuthority()
}
