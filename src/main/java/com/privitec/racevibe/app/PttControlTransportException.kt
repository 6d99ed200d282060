/*
 * Wraps I/O failures reaching the control server and keeps the original as the cause.
 */
package com.privitec.racevibe.app

class PttControlTransportException(cause: Throwable) :
    Exception("ptt control unreachable", cause)
