/*
 * The three states of a legal-document load: in progress, shown, or failed.
 */
package com.privitec.racevibe.app

internal enum class LegalDocumentPhase {
    LOADING,
    LOADED,
    FAILED,
}
