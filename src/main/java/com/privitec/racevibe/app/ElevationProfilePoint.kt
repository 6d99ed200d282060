/*
 * One profile sample: distance along the course in km and elevation in metres.
 */
package com.privitec.racevibe.app

data class ElevationProfilePoint(val distanceKm: Double, val elevationM: Double)
