/*
 * The three phases of an event; the home runner card turns each one into its status label.
 */
package com.privitec.racevibe.app

enum class EventStatus {
    UPCOMING,
    IN_PROGRESS,
    COMPLETED,
}
