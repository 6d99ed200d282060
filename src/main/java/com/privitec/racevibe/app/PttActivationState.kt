/*
 * Three activation states with no behaviour of their own.
 */
package com.privitec.racevibe.app

enum class PttActivationState { INACTIVE, ACTIVE, REJECTED }
