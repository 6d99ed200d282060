/*
 * Three quality levels for runner location, ordered GOOD, MEDIUM, LOW.
 */
package com.privitec.racevibe.app

enum class RunnerLocationQuality { GOOD, MEDIUM, LOW }
