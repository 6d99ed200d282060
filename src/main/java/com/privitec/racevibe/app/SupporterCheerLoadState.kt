/*
 * Five load phases for supporter cheer data, from IDLE to ERROR.
 */
package com.privitec.racevibe.app

enum class SupporterCheerLoadState { IDLE, LOADING, READY, OFFLINE, ERROR }
