/*
 * Carries a StaffRoleFailure and uses its enum name as the exception message.
 */
package com.privitec.racevibe.app

class StaffRoleException(val failure: StaffRoleFailure) : Exception(failure.name)
