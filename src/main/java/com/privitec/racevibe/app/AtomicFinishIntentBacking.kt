package com.privitec.racevibe.app

import java.io.File

/**
 * Holds the pending-finish marker (a version byte plus a SHA-256 digest); 64 bytes is ample.
 */
internal class AtomicFinishIntentBacking(
    file: File,
) : CredentialBlobBacking by AtomicJsonBlobBacking(file, 64)
