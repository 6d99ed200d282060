/*
 * Decides whether a runner may start tracking by checking, in a fixed order, sign-in, role proof
 * for that same account, a prepared course package, and then the location and notification
 * permission state. The first failing check is the single blocker reported. A signed-out user
 * therefore sees SIGN_IN_REQUIRED even when permissions are also missing.
 */
package com.privitec.racevibe.app

internal object RunnerStartGate {
    public fun evaluate(
        sessionState: AccountSessionState,
        scopedIdentity: ScopedRunnerIdentity?,
        preparedCourse: RunnerCoursePreparedAsset?,
        permission: RunnerLocationPermissionState,
    ): RunnerStartGateResult {
        val signedIn = sessionState as? AccountSessionState.SignedIn
            ?: return blocked(RunnerStartBlocker.SIGN_IN_REQUIRED)
        // An identity scoped to a different account, or with an empty event id, counts as missing
        // role proof.
        scopedIdentity
            ?.takeIf { it.accountRef == signedIn.summary.accountRef && it.identity.eventId.isNotEmpty() }
            ?: return blocked(RunnerStartBlocker.ROLE_PROOF_REQUIRED)
        // The course must be present, point to an existing regular file, and have a package
        // version the decoder accepts.
        if (
            preparedCourse == null ||
            !preparedCourse.file.isFile ||
            !RunnerCourseDescriptorDecoder.validVersion(preparedCourse.packageVersion)
        ) return blocked(RunnerStartBlocker.COURSE_NOT_PREPARED)
        // The when covers every permission state, so adding a new state forces a decision here; a
        // needed foreground grant and a settings redirect both map to
        // LOCATION_PERMISSION_REQUIRED.
        return when (permission) {
            RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE ->
                RunnerStartGateResult(ready = true, blocker = null)
            RunnerLocationPermissionState.NEEDS_NOTIFICATION_PERMISSION -> blocked(
                RunnerStartBlocker.NOTIFICATION_PERMISSION_REQUIRED,
            )
            RunnerLocationPermissionState.LOCATION_SERVICES_DISABLED -> blocked(
                RunnerStartBlocker.LOCATION_SERVICES_DISABLED,
            )
            RunnerLocationPermissionState.NEEDS_FOREGROUND_PERMISSION,
            RunnerLocationPermissionState.OPEN_APP_SETTINGS,
                -> blocked(
                    RunnerStartBlocker.LOCATION_PERMISSION_REQUIRED,
                )
        }
    }

    private fun blocked(blocker: RunnerStartBlocker): RunnerStartGateResult =
        RunnerStartGateResult(ready = false, blocker = blocker)
}
