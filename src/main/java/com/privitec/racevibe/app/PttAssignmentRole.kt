/*
 * Two assignment roles, staff and volunteer, with no behaviour attached.
 */
package com.privitec.racevibe.app

enum class PttAssignmentRole { STAFF, VOLUNTEER }
