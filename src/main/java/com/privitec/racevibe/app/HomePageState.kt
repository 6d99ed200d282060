/*
 * Lists the four states the home page can be in.
 */
package com.privitec.racevibe.app

enum class HomePageState {
    LOADING,
    SIGNED_OUT,
    READY,
    ERROR,
}
