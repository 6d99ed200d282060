/*
 * Contract for saving and loading a single lifecycle checkpoint; load may yield null.
 */
package com.privitec.racevibe.app

public interface RunnerTrackingCheckpointStore {
    public fun load(): RunnerTrackingLifecycleCheckpoint?

    public fun save(checkpoint: RunnerTrackingLifecycleCheckpoint)
}
