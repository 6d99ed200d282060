/*
 * Wraps a RunnerCourseFailure in an exception and uses the failure's name as the message.
 */
package com.privitec.racevibe.app

class RunnerCourseException(val failure: RunnerCourseFailure) : Exception(failure.name)
