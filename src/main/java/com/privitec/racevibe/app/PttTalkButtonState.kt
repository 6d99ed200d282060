package com.privitec.racevibe.app

/** The rendered state of the TALK button. */
internal enum class PttTalkButtonState { UNAVAILABLE, READY, ACQUIRING, PRESSED }
