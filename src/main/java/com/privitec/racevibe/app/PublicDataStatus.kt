/*
 * Enumerates whether public data is ready or still awaiting official information.
 */
package com.privitec.racevibe.app

enum class PublicDataStatus {
    READY,
    OFFICIAL_INFO_PENDING,
}
