/*
 * Keeps at most one course lease per event and course under root/eventId/courseId, stored as a
 * leased course file named after its content digest plus a JSON manifest. acquire validates the
 * request, returns the existing lease when owner, version and digest all match, and otherwise
 * checks the bytes and writes the course file and then the manifest, each through a synced
 * temporary file and a move. Both acquire and active re-parse the manifest strictly and re-verify
 * the stored bytes before handing out a lease. release needs the owner and lease id to match,
 * while releaseIfAbandoned drops leases whose owner is no longer the racing account or that are
 * older than MaximumAgeMs.
 */
package com.privitec.racevibe.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

/**
 * The clock returns epoch milliseconds, and any value of zero or below makes acquire reject the
 * request.
 */
class RunnerCourseRaceLeaseStore(
    private val root: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun acquire(
        ownerAccountRef: String,
        eventId: String,
        courseId: String,
        record: RunnerCourseLeasedRecord,
        bytes: ByteArray,
    ): RunnerCourseRaceLease {
        // The clock is read before validation so that a non-positive timestamp is reported as
        // INVALID_REQUEST rather than being stored.
        val acquiredAtMs = clock()
        if (!AccountIdentifier.isAccountRef(ownerAccountRef)
            || !RunnerCourseDescriptorDecoder.validIdentifier(eventId)
            || !RunnerCourseDescriptorDecoder.validIdentifier(courseId)
            || !record.isWellFormed()
            || acquiredAtMs <= 0L
        ) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INVALID_REQUEST)
        }
        val directory = directory(eventId, courseId)
        // A manifest that is missing or fails strict parsing reads as null, and acquire then
        // writes a fresh lease over it; a valid one turns a repeat call into a no-op.
        readManifest(directory, eventId, courseId)?.let { existing ->
            if (existing.ownerAccountRef != ownerAccountRef ||
                existing.packageVersion != record.packageVersion ||
                existing.contentDigest != record.contentDigest
            ) {
                throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.CONFLICT)
            }
            // On this path the supplied bytes are ignored, and the file already on disk is
            // verified instead.
            return validated(existing, directory)
        }
        // Bytes are checked against the record only when a new lease is written.
        if (!record.matches(bytes)) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INTEGRITY_MISMATCH)
        }
        val manifest = Manifest(
            leaseId = UUID.randomUUID().toString(),
            ownerAccountRef = ownerAccountRef,
            eventId = eventId,
            courseId = courseId,
            packageVersion = record.packageVersion,
            contentDigest = record.contentDigest,
            byteSize = record.byteSize,
            trackPointCount = record.trackPointCount,
            leasedFileName = leasedFileName(record.contentDigest),
            acquiredAtMs = acquiredAtMs,
        )
        // The course file is written before the manifest, so a manifest never names a file that
        // was not written; after a crash between the two writes, the next acquire finds no
        // manifest and rewrites both.
        writeAtomic(File(directory, manifest.leasedFileName), bytes)
        writeAtomic(manifestFile(directory), manifest.json().toString().toByteArray(Charsets.UTF_8))
        // Reading back what was just written confirms it reached disk intact before the lease is
        // returned.
        return validated(manifest, directory)
    }

    fun active(eventId: String, courseId: String): RunnerCourseRaceLease? {
        // Invalid identifiers make directory throw, and here that becomes null instead of an
        // exception.
        val directory = runCatching { directory(eventId, courseId) }.getOrNull() ?: return null
        val manifest = readManifest(directory, eventId, courseId) ?: return null
        // A lease that fails verification has its whole directory deleted, so it cannot block a
        // later acquire.
        return runCatching { validated(manifest, directory) }.getOrElse {
            discard(eventId, courseId)
            null
        }
    }

    fun release(ownerAccountRef: String, leaseId: String, eventId: String, courseId: String) {
        // Bad identifiers throw INVALID_REQUEST from directory, and a missing or unparseable
        // manifest gives INVALID_LEASE.
        val manifest = readManifest(directory(eventId, courseId), eventId, courseId)
            ?: throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INVALID_LEASE)
        // A wrong owner and a wrong lease id both give the same failure, so the caller cannot tell
        // which one failed.
        if (manifest.ownerAccountRef != ownerAccountRef) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.OWNERSHIP_MISMATCH)
        }
        if (manifest.leaseId != leaseId) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.OWNERSHIP_MISMATCH)
        }
        discard(eventId, courseId)
    }

    fun releaseIfAbandoned(eventId: String, courseId: String, authority: RunnerRaceProgressAuthority): Boolean {
        // active has already discarded an invalid lease, which also yields false here.
        val lease = active(eventId, courseId) ?: return false
        val mismatched = authority.racingAccountRef(eventId, courseId) != lease.ownerAccountRef
        // With acquiredAtMs 1_000, a clock of 172_801_000 gives exactly MaximumAgeMs and keeps the
        // lease, while one millisecond later releases it; a clock that has gone backwards never
        // expires the lease.
        val shouldRelease = mismatched || clock() - lease.acquiredAtMs > MaximumAgeMs
        if (shouldRelease) {
            discard(eventId, courseId)
        }
        return shouldRelease
    }

    private fun discard(eventId: String, courseId: String) {
        // Failures are swallowed and a partial delete is ignored, so discarding is best effort.
        runCatching { directory(eventId, courseId).deleteRecursively() }
    }

    private fun validated(manifest: Manifest, directory: File): RunnerCourseRaceLease {
        val file = File(directory, manifest.leasedFileName)
        val bytes = runCatching { file.readBytes() }.getOrNull()
            ?: throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INVALID_LEASE)
        // The record is rebuilt from disk values and checked again, because the manifest may have
        // changed since it was written.
        val record = RunnerCourseLeasedRecord(
            packageVersion = manifest.packageVersion,
            contentDigest = manifest.contentDigest,
            byteSize = manifest.byteSize,
            trackPointCount = manifest.trackPointCount,
        )
        if (!record.isWellFormed() ||
            manifest.leasedFileName != leasedFileName(manifest.contentDigest) ||
            manifest.acquiredAtMs <= 0L ||
            !AccountIdentifier.isAccountRef(manifest.ownerAccountRef) ||
            !record.matches(bytes)
        ) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INVALID_LEASE)
        }
        return RunnerCourseRaceLease(
            leaseId = manifest.leaseId,
            ownerAccountRef = manifest.ownerAccountRef,
            eventId = manifest.eventId,
            courseId = manifest.courseId,
            packageVersion = manifest.packageVersion,
            contentDigest = manifest.contentDigest,
            byteSize = manifest.byteSize,
            trackPointCount = manifest.trackPointCount,
            acquiredAtMs = manifest.acquiredAtMs,
            file = file,
        )
    }

    private fun readManifest(directory: File, eventId: String, courseId: String): Manifest? {
        val file = manifestFile(directory)
        // The size is checked before reading, so an oversized or empty file is never loaded.
        if (!file.isFile || file.length() !in 1L..16_384L) return null
        val json = StrictJson.objectValue(file.readBytes(), 16_384) ?: return null
        // A manifest with any extra or missing key is rejected.
        if (!StrictJson.exactKeys(json, ManifestKeys)) return null
        if (StrictJson.strictLong(json.opt("schema_version")) != 1L ||
            json.opt("event_id") != eventId ||
            json.opt("course_id") != courseId
        ) return null
        val leaseId = StrictJson.boundedString(json.opt("lease_id"), 8..64) ?: return null
        val ownerAccountRef = StrictJson.boundedString(json.opt("owner_account_ref"), 1..96) ?: return null
        val packageVersion = json.opt("package_version") as? String ?: return null
        if (!RunnerCourseDescriptorDecoder.validVersion(packageVersion)) return null
        val contentDigest = json.opt("content_digest") as? String ?: return null
        if (!RunnerCourseDescriptorDecoder.validDigest(contentDigest)) return null
        val byteSize = StrictJson.strictLong(json.opt("byte_size")) ?: return null
        // Both counts are range-checked, which keeps the later toInt conversions from overflowing.
        if (byteSize !in 1L..RunnerCourseDescriptorDecoder.MaximumAssetBytes.toLong()) return null
        val trackPointCount = StrictJson.strictLong(json.opt("track_point_count")) ?: return null
        if (trackPointCount !in 2L..1_000_000L) return null
        // The file name and timestamp are not validated here; validated rejects a wrong name and
        // non-positive times.
        val leasedFileName = json.opt("leased_file_name") as? String ?: return null
        val acquiredAtMs = StrictJson.strictLong(json.opt("acquired_at_ms")) ?: return null
        return Manifest(
            leaseId = leaseId,
            ownerAccountRef = ownerAccountRef,
            eventId = eventId,
            courseId = courseId,
            packageVersion = packageVersion,
            contentDigest = contentDigest,
            byteSize = byteSize.toInt(),
            trackPointCount = trackPointCount.toInt(),
            leasedFileName = leasedFileName,
            acquiredAtMs = acquiredAtMs,
        )
    }

    private fun writeAtomic(destination: File, bytes: ByteArray) {
        val parent = destination.parentFile
            ?: throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.STORAGE_UNAVAILABLE)
        if (!parent.exists() && !parent.mkdirs()) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.STORAGE_UNAVAILABLE)
        }
        // Drop leftovers of interrupted writes before staging a new temporary file.
        parent.listFiles()?.filter { it.name.startsWith(".tmp-") }?.forEach { it.delete() }
        val temporary = File(parent, ".tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                // Syncing before the move makes the data durable before the final name can point
                // at it.
                output.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (_: Exception) {
            temporary.delete()
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.STORAGE_UNAVAILABLE)
        }
    }

    private fun directory(eventId: String, courseId: String): File {
        // Identifiers are validated before they become path components under root.
        if (!RunnerCourseDescriptorDecoder.validIdentifier(eventId) ||
            !RunnerCourseDescriptorDecoder.validIdentifier(courseId)
        ) {
            throw RunnerCourseRaceLeaseException(RunnerCourseRaceLeaseFailure.INVALID_REQUEST)
        }
        return File(File(root, eventId), courseId)
    }

    /**
     * The manifest name is fixed, so each event and course directory holds a single lease.
     */
    private fun manifestFile(directory: File): File = File(directory, "race-lease-v1.json")

    private data class Manifest(
        val leaseId: String,
        val ownerAccountRef: String,
        val eventId: String,
        val courseId: String,
        val packageVersion: String,
        val contentDigest: String,
        val byteSize: Int,
        val trackPointCount: Int,
        val leasedFileName: String,
        val acquiredAtMs: Long,
    ) {
        // The keys written here must stay identical to ManifestKeys, because readManifest rejects
        // any other key set; schema_version must be 1.
        fun json(): JSONObject = JSONObject()
            .put("schema_version", 1)
            .put("lease_id", leaseId)
            .put("owner_account_ref", ownerAccountRef)
            .put("event_id", eventId)
            .put("course_id", courseId)
            .put("package_version", packageVersion)
            .put("content_digest", contentDigest)
            .put("byte_size", byteSize)
            .put("track_point_count", trackPointCount)
            .put("leased_file_name", leasedFileName)
            .put("acquired_at_ms", acquiredAtMs)
    }

    companion object {
        /**
         * 48 hours is 172_800_000 milliseconds.
         */
        const val MaximumAgeMs: Long = 48 * 60 * 60 * 1_000L

        /**
         * For a digest d the name is "leased-d.gpx", so the same content always maps to the same
         * file and is replaced in place.
         */
        fun leasedFileName(contentDigest: String): String = "leased-$contentDigest.gpx"

        private val ManifestKeys = setOf(
            "schema_version",
            "lease_id",
            "owner_account_ref",
            "event_id",
            "course_id",
            "package_version",
            "content_digest",
            "byte_size",
            "track_point_count",
            "leased_file_name",
            "acquired_at_ms",
        )
    }
}
