/*
 * Binds openLegalDocument to one RaceVibeActivity as a one-argument function value, so a
 * RaceVibeLegalDocument passed to invoke reaches that captured activity's method unchanged.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenLegalDocumentFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    1,
    receiver,
    RaceVibeActivity::class.java,
    "openLegalDocument",
    "openLegalDocument(Lcom/privitec/racevibe/app/RaceVibeLegalDocument;)V",
    0
), Function1<RaceVibeLegalDocument, Any?> {
    override fun invoke(document: RaceVibeLegalDocument) {
        (this.receiver as RaceVibeActivity).openLegalDocument(document)
    }
}
