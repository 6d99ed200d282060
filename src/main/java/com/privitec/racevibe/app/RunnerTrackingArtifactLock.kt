/*
 * Holds no state; as a singleton it provides one shared instance to synchronize on.
 */
package com.privitec.racevibe.app

internal object RunnerTrackingArtifactLock
