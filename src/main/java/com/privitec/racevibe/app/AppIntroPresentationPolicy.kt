package com.privitec.racevibe.app

/**
 * Launch policy: the introduction is presented until it has been finished once, and finishing it
 * records completion in the store.
 */
internal object AppIntroPresentationPolicy {
  /**
   * Presented on every launch until the store reports completion.
   */
  fun shouldPresent(store: AppIntroCompletionStore): Boolean = !store.isCompleted()

  fun finish(store: AppIntroCompletionStore) {
    store.complete()
  }
}
