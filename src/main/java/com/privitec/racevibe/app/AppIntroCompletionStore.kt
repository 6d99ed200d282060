/*
 * Reports and records whether the app intro has been completed.
 */
package com.privitec.racevibe.app

interface AppIntroCompletionStore {
    fun isCompleted(): Boolean

    fun complete()
}
