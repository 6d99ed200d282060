/*
 * Five footnote cases. Only the names are defined, with no members.
 */
package com.privitec.racevibe.app

enum class RunnerPermissionFootnote { SERVICES_OFF, BLOCKED, NONE, ONE_LEFT, REMAINING }
