/*
 * Five plain states for a cheer submission, carrying no data or behaviour.
 */
package com.privitec.racevibe.app

enum class CheerSubmissionState {
    IDLE, SUBMITTING, ACCEPTED, UNCERTAIN, ERROR
}
