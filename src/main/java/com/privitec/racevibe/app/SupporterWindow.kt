/*
 * Time bounds of a supporter window in milliseconds, with its state and as-of time.
 */
package com.privitec.racevibe.app

data class SupporterWindow(
    val state: SupporterWindowState,
    val opensAtMs: Long,
    val closesAtMs: Long,
    val asOfMs: Long,
)
