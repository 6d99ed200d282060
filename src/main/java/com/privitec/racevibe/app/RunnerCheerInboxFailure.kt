/*
 * Lists the two reasons an inbox operation can fail.
 */
package com.privitec.racevibe.app

enum class RunnerCheerInboxFailure { STORAGE_UNAVAILABLE, INVALID_BINDING }
