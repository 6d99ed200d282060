/*
 * Tells whether tracking started a session or resumed one.
 */
package com.privitec.racevibe.app

enum class RunnerTrackingStartOutcome { STARTED, RESUMED }
