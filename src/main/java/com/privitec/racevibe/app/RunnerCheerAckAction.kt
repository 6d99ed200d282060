/*
 * The two acknowledgement kinds a cheer receipt can record.
 */
package com.privitec.racevibe.app

enum class RunnerCheerAckAction { STORED, OPENED }
