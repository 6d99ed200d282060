/*
 * Tracks where a supporter search stands, from idle through loading to ready or error.
 */
package com.privitec.racevibe.app

enum class SupporterSearchState {
    IDLE,
    LOADING,
    READY,
    ERROR,
}
