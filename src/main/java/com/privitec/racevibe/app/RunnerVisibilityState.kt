/*
 * Display states that RunnerVisibilityPolicy.state derives from a receipt.
 */
package com.privitec.racevibe.app

enum class RunnerVisibilityState { UNPROMPTED, VISIBLE, HIDDEN }
