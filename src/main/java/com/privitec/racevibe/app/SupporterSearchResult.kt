/*
 * Wraps the decoded runners; the codec caps them at five unique refs.
 */
package com.privitec.racevibe.app

data class SupporterSearchResult(val runners: List<SupporterSearchRunner>)
