/*
 * Runs a push-to-talk shift as a foreground service controlled by start and stop intents.
 * onStartCommand sends ActionStart to startShift, which builds the notification and a
 * PttLiveSessionController from the extras of the stored start intent. It then hands both to
 * PttServiceActivation.attempt and connects the controller only when the result is ACTIVATED.
 * currentStartIntent must be set before notification() and createLiveSession() run, because both
 * read their extras through intentValue. ActionStop and onDestroy both go through stopShift, which
 * closes the session, calls PttShiftRuntime.deactivate and removes the notification.
 */
package com.privitec.racevibe.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class PttForegroundService : Service() {
    /**
     * Set only by createLiveSession and cleared by stopShift; alreadyActive compares its identity
     * with the one a new start intent requests.
     */
    private var liveSession: PttLiveSessionController? = null
    /**
     * Intent of the shift being started; intentValue reads every extra from here, so it has to be
     * assigned before notification() and createLiveSession().
     */
    private var currentStartIntent: Intent? = null
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ActionStop -> stopShift()
            ActionStart -> startShift(intent)
        }
        // START_NOT_STICKY on every path, so the system does not restart the service with a null
        // intent after the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Runs whenever the service is destroyed, so the session and runtime state are released
        // even if no stop intent arrived.
        stopShift()
        super.onDestroy()
    }

    private fun startShift(intent: Intent): Int {
        // When this returns true, the running shift is kept and the new request is only checked
        // against it by alreadyActive.
        if (PttShiftRuntime.claimAlreadyActive()) {
            return alreadyActive(intent)
        }
        currentStartIntent = intent
        createNotificationChannel()
        val notification = notification()
        val controller = createLiveSession()
        // A null controller means the auth path was missing, unknown or LAB, or the configuration
        // was not usable; the attempt is logged as rejected with an unusable configuration and the
        // service stops itself.
        if (controller == null) {
            PttFieldDiagnostics.shiftActivation(PttStartAttemptResult.REJECTED, configurationUsable = false)
            PttShiftRuntime.rejectActivation()
            stopSelf()
            return START_NOT_STICKY
        }
        val result = PttServiceActivation.attempt(
            startForeground = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(
                        NotificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    startForeground(NotificationId, notification)
                }
            },
            sink = controller,
            accountBound = controller.accountBound,
        )
        PttFieldDiagnostics.shiftActivation(
            result = result,
            configurationUsable = true,
            speakerLabelPresent = controller.identity.speakerLabelPresent,
        )
        // Only ACTIVATED connects; every other result closes the controller, and only REJECTED
        // also stops the service.
        if (result == PttStartAttemptResult.ACTIVATED) {
            controller.connect()
        } else {
            controller.close()
            if (result == PttStartAttemptResult.REJECTED) stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun alreadyActive(intent: Intent): Int {
        val active = liveSession?.identity
        val requested = requestedIdentity(intent)
        // A missing side counts as a match: with no live session, or a request without a channel
        // ref, the result is ALREADY_ACTIVE, and only two present but unequal identities give
        // REJECTED.
        val matches = active == null || requested == null || active == requested
        // Here configurationUsable only means the intent carried a non-empty channel ref.
        PttFieldDiagnostics.shiftActivation(
            result = if (matches) PttStartAttemptResult.ALREADY_ACTIVE else PttStartAttemptResult.REJECTED,
            configurationUsable = requested != null,
        )
        if (!matches) PttShiftRuntime.noteStartRejectedWhileActive()
        return START_NOT_STICKY
    }

    private fun requestedIdentity(intent: Intent): PttShiftIdentity? {
        // An absent or empty channel ref gives no identity; an empty event id becomes null and the
        // speaker label is reduced to whether it is present.
        val channelRef = intent.getStringExtra(ExtraChannelRef).orEmpty().takeIf { it.isNotEmpty() } ?: return null
        return PttShiftIdentity(
            eventId = intent.getStringExtra(ExtraEventId)?.takeIf { it.isNotEmpty() },
            channelRef = channelRef,
            speakerLabelPresent = !intent.getStringExtra(ExtraSpeakerLabel).isNullOrEmpty(),
        )
    }

    private fun stopShift() {
        // Can run twice for one shift, from a stop intent and then from onDestroy; the second time
        // liveSession is already null, so close is skipped.
        liveSession?.close()
        liveSession = null
        PttShiftRuntime.deactivate()
        currentStartIntent = null
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Created on every start; creating a channel that already exists only updates its name and
        // description.
        val channel = NotificationChannel(
            ChannelId,
            getString(R.string.staff_radio_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.staff_radio_channel_description)
            setShowBadge(false)
        }
        manager?.createNotificationChannel(channel)
    }

    private fun appPendingIntent(): PendingIntent {
        // With an event id, a tap opens StaffRadioActivity for that event; without one it opens
        // RaceVibeActivity with extras for the "my" tab and the radio staff detail, and both flag
        // sets reuse an existing instance.
        val eventId = intentValue(ExtraEventId).takeIf { it.isNotEmpty() }
        val openIntent = (
            eventId?.let { StaffRadioActivity.intent(this, it) }?.apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            ?: Intent(this, RaceVibeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("com.privitec.racevibe.extra.OPEN_TAB", "my")
                putExtra("com.privitec.racevibe.extra.STAFF_DETAIL", StaffSpaceDetail.RADIO.wire)
            }
            )
        // The fixed request code with FLAG_UPDATE_CURRENT makes each new shift replace the extras
        // of the earlier pending intent.
        return PendingIntent.getActivity(
            this,
            NotificationRequestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * setOngoing keeps the notification from being swiped away while the shift runs.
     */
    private fun notification(): Notification =
        Notification.Builder(this, ChannelId)
            .setContentTitle(getString(R.string.staff_radio_notification_title))
            .setContentText(getString(R.string.staff_radio_notification_body))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(appPendingIntent())
            .setOngoing(true)
            .build()

    private fun createLiveSession(): PttLiveSessionController? {
        // valueOf throws on an empty or unknown name, and runCatching turns that into null, so an
        // intent without an auth path never starts a session.
        val authPath = runCatching {
            PttRuntimeAuthPath.valueOf(intentValue(ExtraAuthPath))
        }.getOrNull() ?: return null
        // The LAB path never opens a live session.
        if (authPath == PttRuntimeAuthPath.LAB) return null
        // A missing can-speak extra defaults to false, and missing strings arrive as empty through
        // intentValue.
        val configuration = PttRuntimeConfiguration(
            controlUrl = intentValue(ExtraControlUrl),
            bearer = intentValue(ExtraBearer),
            eventId = intentValue(ExtraEventId).takeIf { it.isNotEmpty() },
            channelRef = intentValue(ExtraChannelRef),
            deviceRef = intentValue(ExtraDeviceRef),
            canSpeak = currentStartIntent?.getBooleanExtra(ExtraCanSpeak, false) ?: false,
            authPath = authPath,
            speakerLabel = intentValue(ExtraSpeakerLabel).takeIf { it.isNotEmpty() },
        )
        // An unusable configuration returns before liveSession is assigned, so any earlier value
        // of liveSession stays.
        if (!configuration.isUsable) return null
        // Captured by the callback, one per session: every snapshot goes to update, but a transmit
        // is recorded only when lastTransmit changes, so repeated snapshots carrying the same
        // timing record it once.
        var lastRecordedTransmit: PttTransmitTiming? = null
        liveSession = PttLiveSessionController(this, configuration) { snapshot ->
            PttLiveRuntime.update(snapshot)
            val transmit = snapshot.lastTransmit
            if (transmit != null && transmit != lastRecordedTransmit) {
                lastRecordedTransmit = transmit
                PttLiveRuntime.recordTransmit(transmit)
            }
        }
        return liveSession
    }

    /**
     * Returns an empty string when the intent or the extra is absent; callers turn the empty
     * string into null where the field is optional.
     */
    private fun intentValue(key: String): String =
        currentStartIntent?.getStringExtra(key).orEmpty()

    companion object {
        private const val ChannelId = "racevibe_staff_ptt"
        private const val NotificationId = 201
        private const val NotificationRequestCode = 202
        private const val ActionStart = "com.privitec.racevibe.ptt.START"
        private const val ActionStop = "com.privitec.racevibe.ptt.STOP"
        private const val ExtraControlUrl = "ptt_control_url"
        private const val ExtraBearer = "ptt_opening_bearer"
        private const val ExtraEventId = "ptt_event_id"
        private const val ExtraChannelRef = "ptt_channel_ref"
        private const val ExtraDeviceRef = "ptt_device_ref"
        private const val ExtraCanSpeak = "ptt_can_speak"
        private const val ExtraAuthPath = "ptt_auth_path"
        private const val ExtraSpeakerLabel = "ptt_speaker_label"

        // With a null configuration the intent carries only the action, so createLiveSession finds
        // no auth path and the start is rejected.
        fun startIntent(
            context: Context,
            configuration: PttRuntimeConfiguration? = null,
        ): Intent {
            val intent = Intent(context, PttForegroundService::class.java)
                .setAction(ActionStart)
            if (configuration != null) {
                intent.putExtra(ExtraControlUrl, configuration.controlUrl)
                intent.putExtra(ExtraBearer, configuration.bearer)
                intent.putExtra(ExtraEventId, configuration.eventId)
                intent.putExtra(ExtraChannelRef, configuration.channelRef)
                intent.putExtra(ExtraCanSpeak, configuration.canSpeak)
                intent.putExtra(ExtraAuthPath, configuration.authPath.name)
                intent.putExtra(ExtraDeviceRef, configuration.deviceRef)
                // The speaker label is written only when non-null, which lets requestedIdentity
                // treat its absence as no label.
                configuration.speakerLabel?.let { intent.putExtra(ExtraSpeakerLabel, it) }
            }
            return intent
        }
        fun stopIntent(context: Context): Intent =
            Intent(context, PttForegroundService::class.java).setAction(ActionStop)
    }
}
