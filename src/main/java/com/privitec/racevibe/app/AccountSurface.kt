/*
 * Lists four account surfaces: login, signup, reset request, reset confirm.
 */
package com.privitec.racevibe.app

enum class AccountSurface(
) {
    LOGIN,
    SIGNUP,
    RESET_REQUEST,
    RESET_CONFIRM,
}
