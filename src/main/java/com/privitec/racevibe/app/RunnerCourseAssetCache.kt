/*
 * Keeps one verified GPX course package per event and course on disk, with a JSON manifest naming
 * an active record, an optional previous fallback and an optional pending replacement. install
 * checks the bytes against the descriptor, writes the file, then rewrites the manifest. While the
 * lease store holds a race lease, a new package is only staged as pending, and callers keep
 * getting the leased file. Once the lease is released or reconciled, promotePending or current
 * moves the pending record into the active slot. Reads re-validate the file bytes each time and
 * fall back to previous when the active file fails.
 */
package com.privitec.racevibe.app

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import org.json.JSONObject

internal class RunnerCourseAssetCache(
    private val root: File,
    private val leases: RunnerCourseRaceLeaseStore? = null,
) {
    /**
     * An active lease always wins. Otherwise a pending record is promoted first, then the active
     * record is checked, then previous. Any thrown error, including an invalid identifier, yields
     * null.
     */
    fun current(eventId: String, courseId: String): RunnerCoursePreparedAsset? = try {
        leases?.active(eventId, courseId)?.let(::leased) ?: run {
        val directory = directory(eventId, courseId)
        val manifest = readManifest(directory, eventId, courseId) ?: return null
        // This call cannot loop back here, because promotePending rewrites the manifest with
        // pending cleared before calling current again.
        if (manifest.pending != null) return promotePending(eventId, courseId)
        if (validRecord(directory, manifest.active)) {
            prepared(directory, manifest.active, RunnerCourseProvenance.CURRENT_VERIFIED)
        } else {
            // A failing active file is deleted. Previous is promoted with an empty previous slot,
            // or the manifest is removed so the next install starts fresh.
            manifest.active.file(directory).delete()
            val previous = manifest.previous?.takeIf { validRecord(directory, it) }
            if (previous == null) { manifestFile(directory).delete(); return null }
            writeManifest(directory, Manifest(eventId, courseId, previous, null, manifest.pending))
            prepared(directory, previous, RunnerCourseProvenance.PREVIOUS_VERIFIED)
        }
    } } catch (_: Throwable) { null }

    fun hasPendingReplacement(eventId: String, courseId: String): Boolean = try {
        readManifest(directory(eventId, courseId), eventId, courseId)?.pending != null
    } catch (_: Throwable) { false }

    /**
     * A valid pending record becomes active and the old active becomes previous. The Manifest
     * default leaves pending null. An invalid pending record is dropped and current decides the
     * result.
     */
    fun promotePending(eventId: String, courseId: String): RunnerCoursePreparedAsset? = try {
        val directory = directory(eventId, courseId)
        val manifest = readManifest(directory, eventId, courseId) ?: return null
        val pending = manifest.pending ?: return current(eventId, courseId)
        if (validRecord(directory, pending)) {
            writeManifest(directory, Manifest(eventId, courseId, pending, manifest.active))
            prepared(directory, pending, RunnerCourseProvenance.CURRENT_VERIFIED)
        } else {
            writeManifest(directory, manifest.copy(pending = null))
            current(eventId, courseId)
        }
    } catch (_: Throwable) { null }

    /**
     * Unlike the readers above, this is not wrapped in try, so an invalid identifier or a read
     * failure propagates. The store receives the active record's metadata and a copy of its bytes,
     * and only after the file re-validates.
     */
    fun acquireRaceLease(
        ownerAccountRef: String,
        eventId: String,
        courseId: String,
    ): RunnerCourseRaceLease? {
        val store = leases ?: return null
        val directory = directory(eventId, courseId)
        val manifest = readManifest(directory, eventId, courseId) ?: return null
        if (!validRecord(directory, manifest.active)) return null
        return store.acquire(
            ownerAccountRef,
            eventId,
            courseId,
            RunnerCourseLeasedRecord(
                manifest.active.version,
                manifest.active.digest,
                manifest.active.byteSize,
                manifest.active.trackPointCount,
            ),
            manifest.active.file(directory).readBytes(),
        )
    }

    fun releaseRaceLease(
        ownerAccountRef: String,
        leaseId: String,
        eventId: String,
        courseId: String,
    ): RunnerCoursePreparedAsset? {
        // The release comes first so that promotePending, via current, no longer sees a lease and
        // can move any staged package into place.
        leases?.release(ownerAccountRef, leaseId, eventId, courseId)
        return promotePending(eventId, courseId)
    }

    fun reconcileRaceLease(
        eventId: String,
        courseId: String,
        authority: RunnerRaceProgressAuthority,
    ): RunnerCoursePreparedAsset? {
        val store = leases ?: return null
        // Promotion happens only when the store reports that it released an abandoned lease for
        // this course.
        if (!store.releaseIfAbandoned(eventId, courseId, authority)) return null
        return promotePending(eventId, courseId)
    }

    fun activeRaceLease(eventId: String, courseId: String): RunnerCourseRaceLease? =
        leases?.active(eventId, courseId)

    /**
     * Leased files are reported with PREVIOUS_VERIFIED provenance whether or not a newer package
     * is pending.
     */
    private fun leased(lease: RunnerCourseRaceLease): RunnerCoursePreparedAsset =
        RunnerCoursePreparedAsset(
            file = lease.file,
            packageVersion = lease.packageVersion,
            provenance = RunnerCourseProvenance.PREVIOUS_VERIFIED,
        )

    /**
     * The manifest is re-read after current because current may have rewritten it, for example by
     * falling back to previous. The etag is then taken from whatever is active now.
     */
    fun matching(descriptor: RunnerCourseGpxDescriptor): Pair<RunnerCoursePreparedAsset, String>? {
        val current = current(descriptor.eventId, descriptor.courseId) ?: return null
        if (current.packageVersion != descriptor.packageVersion) return null
        val manifest = readManifest(
            directory(descriptor.eventId, descriptor.courseId),
            descriptor.eventId,
            descriptor.courseId,
        ) ?: return null
        if (manifest.active.digest != descriptor.contentDigest) return null
        return current to manifest.active.etag
    }

    fun install(bytes: ByteArray, descriptor: RunnerCourseGpxDescriptor): RunnerCoursePreparedAsset {
        if (!validAsset(bytes, descriptor.byteSize, descriptor.contentDigest, descriptor.trackPointCount)) {
            throw RunnerCourseException(RunnerCourseFailure.INTEGRITY_MISMATCH)
        }
        val directory = directory(descriptor.eventId, descriptor.courseId)
        val manifest = readManifest(directory, descriptor.eventId, descriptor.courseId)
        val active = manifest?.active
        // For version "7" and digest "abc", this gives file "7-abc.gpx" and etag "\"abc\"".
        // validRecord later requires exactly this shape.
        val installed = Record(
            version = descriptor.packageVersion,
            digest = descriptor.contentDigest,
            byteSize = descriptor.byteSize,
            trackPointCount = descriptor.trackPointCount,
            fileName = "${descriptor.packageVersion}-${descriptor.contentDigest}.gpx",
            etag = "\"${descriptor.contentDigest}\"",
        )
        // The asset file is written before any manifest change, so a manifest never names a file
        // that was not fully written.
        writeAtomic(installed.file(directory), bytes)
        // If the lease already covers this exact version and digest, the manifest is left
        // unchanged. Otherwise the install is parked as pending. When no manifest existed yet, it
        // also fills the active slot.
        leases?.active(descriptor.eventId, descriptor.courseId)?.let { lease ->
            val sameLease = lease.packageVersion == installed.version &&
                lease.contentDigest == installed.digest
            if (sameLease) return leased(lease)
            // A different package may be promoted only after the active lease
            // is released and current() reconciles the pending slot.
            writeManifest(
                directory,
                Manifest(
                    descriptor.eventId,
                    descriptor.courseId,
                    active ?: installed,
                    manifest?.previous,
                    pending = installed,
                ),
            )
            return leased(lease)
        }
        // Record equality covers all six fields. An identical reinstall leaves previous empty. A
        // pending entry from an earlier lease is dropped, since this install supersedes it.
        writeManifest(
            directory,
            Manifest(
                descriptor.eventId,
                descriptor.courseId,
                installed,
                previous = active?.takeIf { it != installed },
                pending = null,
            ),
        )
        return prepared(directory, installed, RunnerCourseProvenance.CURRENT_VERIFIED)
    }

    /**
     * fileName and etag are rebuilt from version and digest and compared, so a tampered manifest
     * cannot point at an arbitrary file. Any read error counts as invalid.
     */
    private fun validRecord(directory: File, record: Record): Boolean = try {
        RunnerCourseDescriptorDecoder.validVersion(record.version) &&
            RunnerCourseDescriptorDecoder.validDigest(record.digest) &&
            record.fileName == "${record.version}-${record.digest}.gpx" &&
            record.etag == "\"${record.digest}\"" &&
            validAsset(
                record.file(directory).readBytes(),
                record.byteSize,
                record.digest,
                record.trackPointCount,
            )
    } catch (_: Throwable) {
        false
    }

    /**
     * expectedPoints > 1 matches the 2..1_000_000 range that record() enforces when parsing.
     */
    private fun validAsset(
        bytes: ByteArray,
        expectedBytes: Int,
        expectedDigest: String,
        expectedPoints: Int,
    ): Boolean = bytes.size == expectedBytes &&
        bytes.size <= RunnerCourseDescriptorDecoder.MaximumAssetBytes &&
        digest(bytes) == expectedDigest &&
        gpxTrackPointCount(bytes) == expectedPoints &&
        expectedPoints > 1

    private fun readManifest(directory: File, eventId: String, courseId: String): Manifest? {
        val file = manifestFile(directory)
        // Manifests that are empty or larger than 16384 bytes are rejected before parsing.
        if (!file.isFile ||
            file.length() !in 1L..16384L
        ) {
            return null
        }
        val root = StrictJson.objectValue(
            file.readBytes(),
            16384,
        ) ?: return null
        // pending is passed apart from ManifestKeys. Below, it may be missing or JSON null.
        if (!StrictJson.exactKeys(root, ManifestKeys, setOf("pending"))
            ) return null
        val schema = StrictJson.strictLong(root.opt("schema_version")) ?: return null
        // The stored event and course ids must equal the ones used to build the path.
        if (schema != 1L || root.opt("event_id") != eventId || root.opt("course_id") != courseId) return null
        val active = (root.opt("active") as? JSONObject)?.let(::record) ?: return null
        // previous must be present. A missing key reads as Kotlin null, not JSONObject.NULL, so
        // the cast fails and the whole manifest is rejected. A malformed object also rejects it.
        val previous = root.opt("previous").let { raw ->
            if (raw == JSONObject.NULL) null else (raw as? JSONObject)?.let(::record) ?: return null
        }
        // A pending value that is present but not a valid record invalidates the whole manifest
        // rather than just being ignored.
        val pending = root.opt("pending").takeIf { it != null && it != JSONObject.NULL }
            ?.let { node -> (node as? JSONObject)?.let(::record) ?: return null }
        return Manifest(eventId, courseId, active, previous, pending)
    }

    /**
     * fileName and etag are only type-checked here; their derivation is checked in validRecord.
     * byteSize is capped at MaximumAssetBytes before toInt, so the conversion cannot overflow.
     */
    private fun record(root: JSONObject): Record? {
        if (!StrictJson.exactKeys(root, RecordKeys)) return null
        return Record(
            version = (root.opt("package_version") as? String)
                ?.takeIf(RunnerCourseDescriptorDecoder::validVersion) ?: return null,
            digest = (root.opt("content_digest") as? String)
                ?.takeIf(RunnerCourseDescriptorDecoder::validDigest) ?: return null,
            byteSize = StrictJson.strictLong(root.opt("byte_size"))
                ?.takeIf { it in 1L..RunnerCourseDescriptorDecoder.MaximumAssetBytes.toLong() }?.toInt() ?: return null,
            trackPointCount = StrictJson.strictLong(root.opt("track_point_count"))
                ?.takeIf { it in 2L..1_000_000L }?.toInt() ?: return null,
            fileName = root.opt("file_name") as? String ?: return null,
            etag = root.opt("etag") as? String ?: return null,
        )
    }

    private fun writeManifest(directory: File, manifest: Manifest) {
        val root = JSONObject()
            .put("schema_version", 1)
            .put("event_id", manifest.eventId)
            .put("course_id", manifest.courseId)
            .put("active", manifest.active.json())
            .put("previous", manifest.previous?.json() ?: JSONObject.NULL)
            .put("pending", manifest.pending?.json() ?: JSONObject.NULL)
        writeAtomic(manifestFile(directory), root.toString().toByteArray())
    }

    private fun writeAtomic(destination: File, bytes: ByteArray) {
        val parent = destination.parentFile ?: throw RunnerCourseException(RunnerCourseFailure.STORAGE_UNAVAILABLE)
        if (!parent.exists() && !parent.mkdirs()) {
            throw RunnerCourseException(RunnerCourseFailure.STORAGE_UNAVAILABLE)
        }
        // Leftover temporary files from interrupted writes in this directory are removed before a
        // new one is created.
        parent.listFiles()?.filter { it.name.startsWith(".tmp-") }?.forEach { it.delete() }
        val temporary = File(parent, ".tmp-${UUID.randomUUID()}")
        try {
            temporary.outputStream().use { output ->
                output.write(bytes)
                // The data is synced to disk before the rename, so a crash cannot leave a renamed
                // but unwritten file.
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
                // When the filesystem cannot rename atomically, a plain replacing move is used
                // instead.
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (_: Exception) {
            // Any failure removes the temporary file and is reported as STORAGE_UNAVAILABLE.
            temporary.delete()
            throw RunnerCourseException(RunnerCourseFailure.STORAGE_UNAVAILABLE)
        }
    }

    private fun directory(eventId: String, courseId: String): File {
        // Both ids become path segments, so they are validated first. A rejected id surfaces as
        // STORAGE_UNAVAILABLE.
        if (!RunnerCourseDescriptorDecoder.validIdentifier(eventId) ||
            !RunnerCourseDescriptorDecoder.validIdentifier(courseId)
        ) {
            throw RunnerCourseException(RunnerCourseFailure.STORAGE_UNAVAILABLE)
        }
        return File(File(root, eventId), courseId)
    }

    private fun manifestFile(directory: File): File = File(directory, "manifest-v1.json")

    private fun prepared(
        directory: File,
        record: Record,
        provenance: RunnerCourseProvenance,
    ): RunnerCoursePreparedAsset = RunnerCoursePreparedAsset(
        file = record.file(directory),
        packageVersion = record.version,
        provenance = provenance,
    )

    /**
     * pending defaults to null, so building a Manifest without it clears any staged replacement.
     */
    private data class Manifest(
        val eventId: String,
        val courseId: String,
        val active: Record,
        val previous: Record?,
        val pending: Record? = null,
    )

    /**
     * As a data class, equality compares all six fields. install relies on this to skip recording
     * an identical reinstall as previous.
     */
    private data class Record(
        val version: String,
        val digest: String,
        val byteSize: Int,
        val trackPointCount: Int,
        val fileName: String,
        val etag: String,
    ) {
        fun file(directory: File): File = File(directory, fileName)
        fun json(): JSONObject = JSONObject()
            .put("package_version", version)
            .put("content_digest", digest)
            .put("byte_size", byteSize)
            .put("track_point_count", trackPointCount)
            .put("file_name", fileName)
            .put("etag", etag)
    }

    private companion object {
        val ManifestKeys = setOf(
            "schema_version",
            "event_id",
            "course_id",
            "active",
            "previous",
        )
        val RecordKeys = setOf(
            "package_version",
            "content_digest",
            "byte_size",
            "track_point_count",
            "file_name",
            "etag",
        )

        /**
         * These thin wrappers route both integrity checks through RunnerCourseAssetIntegrity, so
         * validAsset uses the same digest and track point count for installs and re-reads.
         */
        fun digest(bytes: ByteArray): String = RunnerCourseAssetIntegrity.digest(bytes)

        fun gpxTrackPointCount(bytes: ByteArray): Int =
            RunnerCourseAssetIntegrity.trackPointCount(bytes)
    }
}
