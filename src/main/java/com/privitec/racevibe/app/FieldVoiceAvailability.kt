/*
 * Field voice counts as enabled when either the staff or the development flag is set, and resolve
 * swaps RADIO for LIST while it is not. Factories build fixed flag states, and buildProvided sets
 * only the staff flag, derived from an operations context.
 */
package com.privitec.racevibe.app

data class FieldVoiceAvailability(
    val staffUnlocked: Boolean,
    val devUnlocked: Boolean
) {
  val enabled: Boolean
    get() = staffUnlocked || devUnlocked

  // The radio view falls back to the list view while field voice is locked.
  fun resolve(detail: StaffSpaceDetail): StaffSpaceDetail {
    return if (!enabled && detail == StaffSpaceDetail.RADIO) StaffSpaceDetail.LIST else detail
  }

  companion object {
    /**
     * True only for a non-null context with a STAFF assignment, listening allowed and at least one
     * channel.
     */
    fun staffRoleUnlocked(context: PttOperationsContext?): Boolean =
        context?.assignment?.role == PttAssignmentRole.STAFF &&
            context.capabilities.canListen &&
            context.channels.isNotEmpty()

    fun locked(): FieldVoiceAvailability = FieldVoiceAvailability(staffUnlocked = false, devUnlocked = false)

    fun unlockedForDevelopment(): FieldVoiceAvailability = FieldVoiceAvailability(staffUnlocked = false, devUnlocked = true)

    fun unlockedByStaffRole(): FieldVoiceAvailability = FieldVoiceAvailability(staffUnlocked = true, devUnlocked = false)

    fun buildProvided(context: PttOperationsContext? = null): FieldVoiceAvailability {
      return FieldVoiceAvailability(
          staffUnlocked = staffRoleUnlocked(context),
          devUnlocked = false,
      )
    }
  }
}
