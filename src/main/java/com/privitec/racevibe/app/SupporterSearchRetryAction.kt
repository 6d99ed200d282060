package com.privitec.racevibe.app

/**
 * Holds the values given at construction and passes them, in the same order, to
 * SupporterCheerView.retrySearch each time it is invoked.
 */
class SupporterSearchRetryAction(
    private val owner: SupporterCheerView,
    private val query: String,
    private val searchState: SupporterSearchState,
    private val results: List<*>,
    private val snapshot: SupporterFollowSnapshot,
    private val locked: Boolean,
    private val failure: SupporterFailure,
    private val onSearch: (Any?) -> Unit,
    private val onToggleFollow: (Any?, Any?) -> Unit
) : () -> Unit {
    override fun invoke() {
        SupporterCheerView.retrySearch(
            this.owner,
            this.query,
            this.searchState,
            this.results,
            this.snapshot,
            this.locked,
            this.failure,
            this.onSearch,
            this.onToggleFollow
        )
    }
}
