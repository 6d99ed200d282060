package com.privitec.racevibe.app

// The runtime auth modes: a signed-in account session or the lab bearer.
enum class PttRuntimeAuthPath { ACCOUNT, LAB }
