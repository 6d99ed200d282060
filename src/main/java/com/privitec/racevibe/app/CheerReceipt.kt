package com.privitec.racevibe.app

data class CheerReceipt(
    val cheerRef: String,
    val eventId: String,
    val publicRef: String,
    val state: CheerReceiptState,
    val createdAt: String,
    val updatedAt: String
)
