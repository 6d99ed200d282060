/*
 * Five fixed outcome constants, whose ordinals follow declaration order with STARTED first.
 */
package com.privitec.racevibe.app

enum class FinishHoldOutcome {
  STARTED,
  COUNTED_DOWN,
  CONFIRMED,
  CANCELLED,
  IGNORED,
}
