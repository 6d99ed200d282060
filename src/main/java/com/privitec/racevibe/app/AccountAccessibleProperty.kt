/*
 * Exposes CatalogEvent.accountAccessible as a property reference whose get casts the receiver to
 * CatalogEvent and returns the flag.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.PropertyReference1Impl

private object AccountAccessibleProperty : PropertyReference1Impl(
    CatalogEvent::class.java,
    "accountAccessible",
    "getAccountAccessible()Z",
    0
) {
    override fun get(receiver: Any?): Any = (receiver as CatalogEvent).accountAccessible
}
