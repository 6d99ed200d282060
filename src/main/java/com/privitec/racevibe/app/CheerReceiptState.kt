/*
 * Exact names that CheerReceiptCodec's state field must match, case included.
 */
package com.privitec.racevibe.app

enum class CheerReceiptState {
    WAITING, RELEASED, DELIVERED, OPENED, POST_RACE, HELD, REJECTED, HIDDEN
}
