package com.privitec.racevibe.app

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The staff side of RaceVibeActivity: roles per event and the way into the staff screens. */
internal class RaceVibeStaffPart(private val activity: RaceVibeActivity) {
    private val staffRoles = StaffRoleCoordinator(activity.remote)

    /** Events whose role could not be loaded in the last load; read and written on the main thread. */
    private var failedEventIds = emptyList<String>()

    /** The saved schedule HOME offers while it can't load; found on the worker. */
    var offlineDoor: StaffDutyScheduleOfflineDoor? = null
        private set

    /** Loads the role of each accessible event on the worker, then renders. */
    fun load(accountRef: String, token: String) {
        val eventIds = activity.events.events().filter(CatalogEvent::accountAccessible).map { it.summary.eventId }
        activity.worker.execute {
            val failed = eventIds.filter { eventId ->
                runCatching { staffRoles.load(accountRef, eventId, token) }.isFailure
            }
            activity.main.post {
                failedEventIds = failed
                // A start from the radio's notification opens the radio once the roles are known.
                if (activity.staffDetail == StaffSpaceDetail.RADIO) openRadio()
                activity.render()
            }
        }
    }

    fun hasStaffCredential(): Boolean = staffRoles.roles().isNotEmpty()

    fun verifiedStaff(): List<HomeVerifiedStaff> {
        val displayName = (activity.session.state as? AccountSessionState.SignedIn)?.summary?.displayName
            ?: return emptyList()
        return staffRoles.roles().mapNotNull { scoped ->
            val title = when (scoped.summary.role ?: return@mapNotNull null) {
                StaffRoleClass.STAFF -> R.string.staff_role_class_staff
                StaffRoleClass.VOLUNTEER -> R.string.staff_role_class_volunteer
            }
            HomeVerifiedStaff(scoped.accountRef, scoped.summary.eventId, displayName, activity.getString(title))
        }
    }

    fun participationIncomplete(): Boolean = failedEventIds.isNotEmpty()

    /** The STAFF tab: the field-role screen of the first event, in catalog order, with a role. */
    fun openStaffSpace() {
        val eventId = activity.events.events().map { it.summary.eventId }.firstOrNull { staffRoles.role(it) != null }
            ?: staffRoles.roles().firstOrNull()?.summary?.eventId
            ?: return
        openFieldRole(eventId, activity.events.eventName(eventId))
    }

    /** HOME's staff card and MY's staff rows. */
    fun openStaffSummary(summary: HomeStaffSummary) = openFieldRole(summary.eventId, summary.eventName)

    /** The field-role screen of an event: the role, or its claim. */
    fun openFieldRole(eventId: String, eventName: String) {
        activity.startActivity(StaffFieldRoleActivity.intent(activity, eventId, eventName))
    }

    /** The radio detail (PTT notification), once: the one radio event, if it can be told. */
    fun openRadio() {
        activity.staffDetail = null
        val eventIds = staffRoles.roles().filter { it.summary.canUseRadio }.map { it.summary.eventId }
        val eventId = PttOperationsEventSelection.resolve(eventIds, null) ?: return
        activity.startActivity(StaffRadioActivity.intent(activity, eventId))
    }

    /**
     * Looks for a saved schedule of the stored account: a session that can't be checked offline
     * has no lease, so the account comes from the credential store.
     */
    fun findOfflineDoor() {
        activity.worker.execute {
            val door = runCatching { androidAccountCredentialStore(activity).load()?.accountRef }.getOrNull()
                ?.let { androidStaffDutyScheduleOfflineDoor(activity, it, System.currentTimeMillis()) }
            activity.main.post {
                offlineDoor = door
                activity.render()
            }
        }
    }

    fun openSchedule(eventSlug: String) {
        activity.startActivity(StaffDutyScheduleActivity.intent(activity, eventSlug))
    }

    /**
     * Stops the account's radio shift, as at sign-out. The returned wait, for the worker, lasts
     * until the shift's close has reached the server (at most 10 s): before the logout call, so
     * the close still carries a valid bearer.
     */
    fun stopRadio(): () -> Unit {
        val operations = PttAccountOperationsRegistry.get(activity).states.value
        if (!PttAccountSessionRevocationPolicy.shouldStop(PttShiftRuntime.inputSnapshot(), signedIn = false, operations)) return {}
        PttForegroundServiceCommands.requestStop(activity)
        return {
            runBlocking {
                withTimeoutOrNull(10_000) {
                    PttShiftRuntime.inputs.first { !it.active }
                    PttLiveRuntime.closing?.join()
                }
            }
        }
    }

    fun purge() {
        staffRoles.clear()
        failedEventIds = emptyList()
        offlineDoor = null
        androidClearStaffDutySchedules(activity)
        // Past the account boundary the previous account is signed out: its radio shift stops.
        stopRadio()
    }
}
