/*
 * Kinds of cheer unlock, each paired with its wire string.
 */
package com.privitec.racevibe.app

enum class RunnerCheerUnlockKind(val wire: String) {
    CHECKPOINT("CHECKPOINT"),
    IMMEDIATE("IMMEDIATE"),
}
