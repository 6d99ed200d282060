/*
 * Builds the consent copy shown before runner verification: six label/text string-resource pairs
 * are resolved through a Context into Row values, and the same rows are joined into one
 * accessibility string. The label lists set a display order of five collapsible labels followed by
 * one label that stays visible.
 */
package com.privitec.racevibe.app

import android.content.Context

object RunnerVerificationConsentCopy {
    val collapsedLabels: List<String> = listOf("목적", "항목", "출처", "보유기간", "제공")
    val alwaysVisibleLabels: List<String> = listOf("거부권")
    val visualOrder: List<String> = collapsedLabels + alwaysVisibleLabels

    private val resources: List<Pair<Int, Int>> = listOf(
        R.string.runner_consent_purpose_label to R.string.runner_consent_purpose_text,
        R.string.runner_consent_items_label to R.string.runner_consent_items_text,
        R.string.runner_consent_source_label to R.string.runner_consent_source_text,
        R.string.runner_consent_retention_label to R.string.runner_consent_retention_text,
        R.string.runner_consent_disclosure_label to R.string.runner_consent_disclosure_text,
        R.string.runner_consent_refusal_label to R.string.runner_consent_refusal_text,
    )

    fun rows(context: Context): List<Row> =
        resources.map { (label, text) -> Row(context.getString(label), context.getString(text)) }

    /**
     * Each row becomes "label, text" and rows are joined with ". ", so rows (A, a) and (B, b) give
     * "A, a. B, b".
     */
    fun accessibilityText(context: Context): String =
        rows(context).joinToString(". ") { row -> "${row.label}, ${row.text}" }

    data class Row(
        val label: String,
        val text: String,
    )
}
