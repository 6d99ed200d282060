/*
 * The overall states the participation view can be in.
 */
package com.privitec.racevibe.app

enum class MyParticipationState { LOADING, SIGNED_OUT, READY, EMPTY, ERROR }
