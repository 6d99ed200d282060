/*
 * Where a supporter window stands relative to its opening and closing times.
 */
package com.privitec.racevibe.app

enum class SupporterWindowState {
    BEFORE_OPEN,
    OPEN,
    CLOSED,
}
