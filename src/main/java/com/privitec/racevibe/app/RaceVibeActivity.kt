/*
 * Hosts the app shell and gives its parts a single background thread (worker), a main-thread
 * Handler (main) that drops messages after destroy, and render(), which rebuilds the visible
 * screen. onCreate creates the coordinators and parts, chooses the navigation from saved state,
 * the launch intent or HOME, builds the views and posts bootstrap. Bootstrap fetches the version
 * policy, loads public events and restores the session; after that come afterSignIn, the offline
 * door and the announcements. render() picks exactly one content view: the version gate, then the
 * race screen, then the event detail, then the selected tab. Announcements are fetched with an
 * ETag, recorded in a per-account ledger and shown as popups, which wait while the intro or the
 * version gate is up.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The launcher activity: hosts the shell (header, scrolling body, bottom tabs), owns the account
 * session, and hands each tab's screen to the part of its area.
 */
class RaceVibeActivity : Activity() {
    /**
     * A single thread runs submitted tasks one after another in order, which restoreSession and
     * logout depend on.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /** Results posted by the worker are dropped once the activity is destroyed. */
    internal val main = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            // isDestroyed is checked at dispatch time, so posts queued before destroy are dropped
            // too.
            if (!isDestroyed) super.dispatchMessage(msg)
        }
    }
    /**
     * An origin that cannot be parsed throws while the activity object is being created.
     */
    internal val remote = RaceVibeRemoteService(
        requireNotNull(ServiceOrigin.parse(BuildConfig.PUBLIC_API_ORIGIN, BuildConfig.DEBUG)),
    )

    /**
     * Set in onCreate. onboarding must be set before the parts, because RaceVibeAccountPart binds
     * a reference to it in its constructor.
     */
    internal lateinit var session: AccountSessionCoordinator
    internal lateinit var onboarding: AccountOnboardingCoordinator
    internal lateinit var account: RaceVibeAccountPart
    internal lateinit var events: RaceVibeEventsPart
    internal lateinit var cheer: RaceVibeCheerPart
    internal lateinit var runner: RaceVibeRunnerPart
    internal lateinit var race: RaceVibeRacePart
    internal lateinit var cheerInbox: RaceVibeCheerInboxPart
    internal lateinit var staff: RaceVibeStaffPart

    internal var navigation = AppShellNavigationState(AppShellTab.HOME)
    /**
     * The navigation as first chosen in onCreate; a signed-out restore uses it to correct the
     * current navigation.
     */
    private var initialNavigation = navigation
    internal var staffDetail: StaffSpaceDetail? = null
    internal val raceRoute = RaceScreenRoute()

    private lateinit var announcementLedger: AnnouncementLedgerStore
    /**
     * IDLE until the first load; onStart uses that to skip fetching on the first start.
     */
    private var announcementState = AnnouncementLoadState.IDLE
    private var announcementSnapshot: AnnouncementSnapshot? = null
    /**
     * The ETag from the last Updated response, sent with the next fetch and cleared by the account
     * purge.
     */
    private var announcementEtag: String? = null
    private var popup: AnnouncementPopupDialog? = null
    /**
     * Set in onDestroy so the dismiss listeners neither record nor chain the next popup.
     */
    private var destroying = false

    private lateinit var introStore: AppIntroCompletionStore
    private var introDialog: AppIntroDialog? = null

    private var versionPolicy: AppVersionPolicy? = null
    private var versionStoreError = false

    private lateinit var body: RaceVibeBodyScrollView
    private lateinit var page: FrameLayout
    private lateinit var header: RaceVibeRootNavigationView
    private lateinit var bottomChrome: LinearLayout
    private lateinit var raceBar: RacePersistentBarView
    private lateinit var tabs: RaceVibeBottomNavigationView
    private lateinit var homePage: HomePageView
    private lateinit var versionGate: AppVersionGateView
    /**
     * Redraws the race bar and re-posts itself every second. onStart starts it and onStop removes
     * it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            renderRaceBar()
            main.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views created below use it.
        setTheme(R.style.Theme_RaceVibe)
        super.onCreate(savedInstanceState)
        // The purger checks for the main looper and otherwise posts to main, so
        // purgeAccountBoundary runs only on the main thread.
        session = AccountSessionCoordinator(
            remote,
            androidAccountCredentialStore(this),
            SerializedAccountBoundaryPurger(
                isOwnerThread = { Looper.myLooper() == Looper.getMainLooper() },
                dispatchToOwner = { main.post(it) },
            ) { purgeAccountBoundary() },
        )
        onboarding = AccountOnboardingCoordinator(remote, SystemClock::elapsedRealtime)
        announcementLedger = AnnouncementLedgerStore(
            SharedPreferencesAnnouncementLedgerBacking(getSharedPreferences(AnnouncementPreferences, MODE_PRIVATE)),
        )
        introStore = SharedPreferencesAppIntroCompletionStore(
            getSharedPreferences(SharedPreferencesAppIntroCompletionStore.PreferencesName, MODE_PRIVATE),
        )
        // Each part keeps this activity and reaches the coordinators and the other parts through
        // it.
        account = RaceVibeAccountPart(this)
        events = RaceVibeEventsPart(this)
        cheer = RaceVibeCheerPart(this)
        runner = RaceVibeRunnerPart(this)
        race = RaceVibeRacePart(this)
        cheerInbox = RaceVibeCheerInboxPart(this)
        staff = RaceVibeStaffPart(this)

        // Priority is saved state, then the launch intent's tab, then HOME. If the saved values
        // cannot be restored, the intent is tried next.
        navigation = savedInstanceState?.let {
            AppShellNavigationPolicy.restore(
                it.getString(SavedTab),
                it.getString(SavedDetailEventId),
                it.getString(SavedDetailReturnTab),
            )
        } ?: RaceVibeLaunchIntent.tabFor(intent.getStringExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB))
            ?.let(AppShellNavigationPolicy::selectTab)
            ?: AppShellNavigationState(AppShellTab.HOME)
        initialNavigation = navigation
        // A launch's radio detail is acted on once: a recreate restores the shell and opens nothing.
        if (savedInstanceState == null) staffDetail = RaceVibeLaunchIntent.staffDetailFor(intent.getStringExtra(RaceVibeLaunchIntent.EXTRA_STAFF_DETAIL))
        // The race route, the account surface and the race are restored only on recreation.
        savedInstanceState?.let {
            raceRoute.restore(it.getBoolean(SavedRaceScreen, true))
            account.restore(it)
            race.restore(it)
        }

        homePage = HomePageView(this)
        versionGate = AppVersionGateView(this, ::refreshVersionPolicy, ::openVersionPolicyStore)
        page = FrameLayout(this)
        body = RaceVibeBodyScrollView(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            addView(page, FrameLayout.LayoutParams(-1, -2))
        }
        // Insets are split: the header takes the top one and the bottom chrome the bottom one.
        header = RaceVibeRootNavigationView(this).apply { applySystemBarInsets(includeBottom = false) }
        raceBar = RacePersistentBarView(this)
        tabs = RaceVibeBottomNavigationView(this)
        bottomChrome = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(raceBar, LinearLayout.LayoutParams(-1, -2))
            addView(tabs, LinearLayout.LayoutParams(-1, -2))
            applySystemBarInsets(includeTop = false)
        }
        val shell = RaceVibeOverlayShellLayout(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            attach(body, listOf(header), listOf(bottomChrome))
        }
        setContentView(shell)

        // The opening animation depends on whether this is the first launch in the process, saved
        // state, plain HOME without race mode, the capture extra and whether motion is allowed.
        val mode = AppShellOpeningPolicy.mode(
            AppShellOpeningInput(
                firstProcessLaunch = AppShellOpeningProcessGate.claim(),
                hasSavedActivityState = savedInstanceState != null,
                isRootHome = navigation == AppShellNavigationState(AppShellTab.HOME) && !race.presentsRaceMode(),
                deterministicCapture = intent.getBooleanExtra(AppShellOpeningPolicy.ExtraDeterministicCapture, false),
                motionAllowed = AppShellOpeningMotion.isAllowed(this),
            ),
        )
        // The first render runs before the animation, so the animated views are already bound.
        render()
        if (mode == AppShellOpeningMode.ANIMATED) shell.playAppShellOpening(header, bottomChrome, body, tabs)
        // Posting defers bootstrap to a later main-loop turn, after the first layout work is
        // queued.
        main.post(BootstrapRef(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The tab changes only when the new intent names one; the staff detail is re-read on every
        // new intent.
        RaceVibeLaunchIntent.tabFor(intent.getStringExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB))?.let {
            navigation = AppShellNavigationPolicy.selectTab(it)
        }
        staffDetail = RaceVibeLaunchIntent.staffDetailFor(intent.getStringExtra(RaceVibeLaunchIntent.EXTRA_STAFF_DETAIL))
        if (staffDetail == StaffSpaceDetail.RADIO) staff.openRadio()
        // The race's notification carries neither extra: it brings the race screen up, as the bar does.
        val plain = !intent.hasExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB) && !intent.hasExtra(RaceVibeLaunchIntent.EXTRA_STAFF_DETAIL)
        if (plain && race.presentsRaceMode()) raceRoute.returnToRace()
        render()
    }

    /**
     * If a signed-in token exists, the account events reload and the staff roles load only when
     * the catalog is READY.
     */
    override fun onStart() {
        super.onStart()
        raceRoute.activityDidStart()
        race.onStart()
        // Back from the staff screens, a role claimed there shows the STAFF tab, once the event it opened is loaded.
        signedInAccountRef()?.let { accountRef ->
            session.authenticatedToken()?.let { token ->
                // A failed refresh keeps the roles, and the tab, that the app already had.
                events.loadAccount(token) { if (events.accountState() == EventCatalogLoadState.READY) staff.load(accountRef, token) }
            }
        }
        cheerInbox.onStart()
        // Back in the foreground the announcements are fetched again; the first start's come with bootstrap.
        if (announcementState != AnnouncementLoadState.IDLE) loadAnnouncements()
        // The ticker is posted on each start and removed on each stop, so only one runs at a time.
        main.post(ticker)
        render()
    }

    override fun onStop() {
        raceRoute.activityDidStop()
        race.onStop()
        cheerInbox.onStop()
        main.removeCallbacks(ticker)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // While a detail is showing, the tab is saved as "detail" and the detail's id and return
        // tab are saved with it.
        outState.putString(SavedTab, if (navigation.showingDetail) "detail" else navigation.selectedTab.wire)
        outState.putString(SavedDetailEventId, navigation.detailEventId)
        outState.putString(SavedDetailReturnTab, navigation.detailReturnTab.wire)
        outState.putBoolean(SavedRaceScreen, raceRoute.showsRaceScreen)
        account.save(outState)
        race.save(outState)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A race screen takes back first and goes home; otherwise the navigation policy steps
        // back, and a null result lets the system finish the activity.
        if (raceRoute.presentsRaceScreen(race.presentsRaceMode())) {
            exitRaceToHome()
            return
        }
        AppShellNavigationPolicy.back(navigation)?.let {
            navigation = it
            render()
        } ?: @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        runner.onPermissionsResult()
    }

    /**
     * The popup is dismissed after destroying is set, so its listener does nothing.
     */
    override fun onDestroy() {
        // Dismissing the popup here is not the user's confirmation, so it is not recorded.
        destroying = true
        popup?.dismiss()
        introDialog?.dismiss()
        account.dismissDialogs()
        events.dismissDialogs()
        runner.dismissDialogs()
        race.dismissDialogs()
        cheerInbox.dismissDialogs()
        // Running and queued worker tasks are interrupted or dropped, and every pending post, the
        // ticker included, is removed.
        worker.shutdownNow()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Posted once from onCreate. */
    fun bootstrap() {
        // Order matters: the public catalog is queued on the worker before the session restore, so
        // the detail load that restoreSession triggers comes after it.
        refreshVersionPolicy()
        events.loadPublic()
        restoreSession()
    }

    /** Checks the stored session on the worker, then runs what follows it; again from HOME's retry after a failed check. */
    private fun restoreSession() {
        worker.execute {
            val restored = session.restore()
            main.post {
                // Only a SignedOut result adjusts navigation; a Failed result leaves it and HOME's
                // retry can call this again.
                if (restored == AccountSessionState.SignedOut) {
                    navigation = AppShellNavigationPolicy.afterInitialSignedOutRestore(initialNavigation, navigation)
                }
                if (restored is AccountSessionState.SignedIn) afterSignIn()
                // A detail restored with the activity loads once the public catalog has (the worker
                // runs in order).
                navigation.detailEventId?.let(events::onDetailOpened)
                staff.findOfflineDoor()
                loadAnnouncements()
                render()
            }
        }
    }

    /** Runs the loads that need a signed-in account; called on the main thread. */
    internal fun afterSignIn() {
        // Nothing loads without both a token and an account ref. Runner and staff loads wait for
        // the account's events.
        val token = session.authenticatedToken() ?: return
        val accountRef = signedInAccountRef() ?: return
        events.loadAccount(token) {
            runner.load(accountRef, token)
            staff.load(accountRef, token)
        }
        cheer.loadHomeCache()
        loadAnnouncements()
    }

    internal fun signedInAccountRef(): String? =
        (session.state as? AccountSessionState.SignedIn)?.summary?.accountRef

    fun showTab(tab: AppShellTab) {
        // STAFF is opened by the staff part and does not change navigation or render here.
        if (tab == AppShellTab.STAFF) {
            staff.openStaffSpace()
            return
        }
        navigation = AppShellNavigationPolicy.selectTab(navigation, tab)
        when (tab) {
            AppShellTab.CHEER -> cheer.onShown()
            AppShellTab.EVENTS -> events.onShown()
            else -> Unit
        }
        body.scrollTo(0, 0)
        render()
    }

    internal fun openEventDetail(eventId: String) {
        // A null from the policy refuses the detail, and nothing else happens.
        AppShellNavigationPolicy.openEventDetail(navigation, eventId)?.let {
            navigation = it
            events.onDetailOpened(eventId)
            body.scrollTo(0, 0)
            render()
        }
    }

    fun closeEventDetail() {
        navigation = AppShellNavigationPolicy.closeDetail(navigation)
        render()
    }

    fun showAccount() {
        // Resets the surface to login as well, so MY opens on login even if another surface was
        // left open.
        navigation = AppShellNavigationPolicy.accountBoundary()
        account.showLogin()
        body.scrollTo(0, 0)
        render()
    }

    fun refreshVersionPolicy() {
        worker.execute {
            // A failed fetch or decode becomes null, and the current policy stays in place.
            val decoded = runCatching { AppVersionPolicyDecoder.decode(remote.appVersionPolicy()) }.getOrNull()
            main.post {
                // A failed fetch keeps the last decoded policy; without one the app stays open.
                if (decoded != null) versionPolicy = decoded
                // The intro, until completed, waits for the policy and shows only when no gate is up.
                if (!versionGated() && AppIntroPresentationPolicy.shouldPresent(introStore)) replayAppIntro()
                // A popup held back by a gate that has now lifted shows (it still waits for an intro).
                showNextAnnouncement()
                render()
            }
        }
    }

    fun openVersionPolicyStore(storeUrl: String) {
        // An invalid store URL is ignored silently. If no app can open a valid one, the error flag
        // is set so the gate can show it.
        if (!AppVersionPolicyDecoder.validPlayStoreUrl(storeUrl)) return
        versionStoreError = try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
            false
        } catch (_: ActivityNotFoundException) {
            true
        }
        render()
    }

    fun replayAppIntro() {
        // A second call while the intro is showing does nothing. Its dismissal shows any
        // announcement that was waiting for it.
        if (introDialog?.isShowing == true) return
        introDialog = AppIntroDialog(this, introStore).also { dialog ->
            dialog.setOnDismissListener {
                introDialog = null
                if (!destroying) showNextAnnouncement()
            }
            dialog.show()
        }
    }

    fun openRaceFromBar() {
        raceRoute.returnToRace()
        render()
    }

    fun exitRaceToHome() {
        // The route decides from the race phase and the finish time whether the race screen stays;
        // only when it closes does the tab become HOME.
        raceRoute.leaveToHome(race.phase(), race.finishRequestedAtMs(), System.currentTimeMillis())
        if (!raceRoute.showsRaceScreen) navigation = AppShellNavigationPolicy.selectTab(AppShellTab.HOME)
        render()
    }

    fun leaveRaceResultToHome() {
        // Leaving a result always goes to the HOME tab.
        raceRoute.leaveToHome(RunnerTrackingLifecyclePhase.COMPLETED)
        race.dismissResult()
        navigation = AppShellNavigationPolicy.selectTab(AppShellTab.HOME)
        render()
    }

    // Account and settings: the MY tab's part.
    fun openSignup() = account.openSignup()
    fun openPasswordReset() = account.openPasswordReset()
    fun returnToLogin() = account.returnToLogin()
    fun requestSignupVerification() = account.requestSignupVerification()
    fun retrySignupVerificationAvailability() = account.retrySignupVerificationAvailability()
    fun confirmSignupVerification() = account.confirmSignupVerification()
    fun submitSignup() = account.submitSignup()
    fun requestPasswordReset() = account.requestPasswordReset()
    fun confirmPasswordReset() = account.confirmPasswordReset()
    fun updateDisplayName() = account.updateDisplayName()
    fun confirmDeleteAccount() = account.confirmDeleteAccount()
    internal fun openLegalDocument(document: RaceVibeLegalDocument) = account.openLegalDocument(document)

    // Events and invitations.
    fun showEventInvitation() = events.showEventInvitation()
    fun submitEventInvitation(code: String) = events.submitEventInvitation(code)

    // Runner: visibility, cheer inbox.
    fun chooseVisibility(eventId: String, visible: Boolean) = runner.chooseVisibility(eventId, visible)
    fun loadVisibility(eventId: String) = runner.loadVisibility(eventId)
    fun presentCheerSheet() = cheerInbox.presentCheerSheet()
    fun refreshCheerInbox() = cheerInbox.refreshCheerInbox()
    internal fun submitCheerReport(cheer: InboxCheer, reason: RunnerCheerReportReason) =
        cheerInbox.submitCheerReport(cheer, reason)
    fun submitCheerBlockSender(cheer: InboxCheer) = cheerInbox.submitCheerBlockSender(cheer)

    // Supporter cheer: the CHEER tab's part.
    fun selectCheerEvent(eventId: String) = cheer.selectCheerEvent(eventId)
    fun searchCheer(query: String) = cheer.searchCheer(query)
    fun toggleCheerFollow(publicRef: String, follow: Boolean) = cheer.toggleCheerFollow(publicRef, follow)
    fun submitCheer(publicRef: String, message: String) = cheer.submitCheer(publicRef, message)
    fun retryCheerSubmission() = cheer.retryCheerSubmission()
    fun refreshCheerSubmission() = cheer.refreshCheerSubmission()
    fun queueCheerReload() = cheer.queueCheerReload()
    fun mirrorSupporterHomeCache() = cheer.mirrorSupporterHomeCache()

    /** Runs on the main thread through SerializedAccountBoundaryPurger. */
    private fun purgeAccountBoundary() {
        // Each part purges on the main thread; the announcement snapshot and ETag are dropped
        // after them.
        cheerInbox.purge()
        race.purge()
        runner.purge()
        cheer.purge()
        events.purge()
        staff.purge()
        // The ledger stays: its records are kept per account, and a signed-out start purges too,
        // which would show a plain popup again.
        announcementSnapshot = null
        announcementEtag = null
    }

    internal fun render() {
        // Calls made before the views exist, such as during restore in onCreate, are ignored.
        if (!::tabs.isInitialized) return
        val gated = versionGated()
        val raceMode = race.presentsRaceMode()
        val raceScreen = !gated && raceRoute.presentsRaceScreen(raceMode)
        val content: View = when {
            // gated is true only when versionPolicy is non-null, so the !! holds here.
            gated -> versionGate.also { it.bind(versionPolicy!!, versionStoreError) }
            raceScreen -> race.raceScreen()
            navigation.showingDetail -> events.detailPage(navigation.detailEventId!!)
            navigation.selectedTab == AppShellTab.EVENTS -> events.catalogPage()
            navigation.selectedTab == AppShellTab.CHEER -> cheer.page()
            navigation.selectedTab == AppShellTab.MY -> account.page()
            else -> homePage.also { bindHome() }
        }
        // The same content object is not re-added. A view still held by another FrameLayout is
        // detached first, because addView rejects a child that already has a parent.
        if (page.getChildAt(0) !== content) {
            page.removeAllViews()
            (content.parent as? FrameLayout)?.removeView(content)
            page.addView(content, FrameLayout.LayoutParams(-1, -2))
        }
        // The header and tabs are hidden behind the version gate and on the race screen.
        val chrome = if (gated || raceScreen) View.GONE else View.VISIBLE
        header.visibility = chrome
        tabs.visibility = chrome
        val detailId = navigation.detailEventId
        if (detailId != null) {
            header.bindPushed(events.eventName(detailId), CloseEventDetailRef(this)::invoke)
        } else {
            header.bindRoot(getString(rootTitle(navigation.selectedTab)))
        }
        tabs.bind(
            selected = navigation.selectedTab,
            onSelect = ::showTab,
            hasUnreadCheer = cheerInbox.hasUnreadCheer(),
            hasStaffCredential = staff.hasStaffCredential(),
        )
        renderRaceBar()
    }

    private fun renderRaceBar() {
        // The ticker calls this every second and can run before onCreate has built the bar.
        if (!::raceBar.isInitialized) return
        val barShown = !versionGated() && raceRoute.presentsPersistentBar(race.presentsRaceMode())
        raceBar.visibility = if (barShown) View.VISIBLE else View.GONE
        if (barShown) race.bindRaceBar(raceBar, OpenRaceFromBarRef(this)::invoke)
    }

    /** True while the decoded version policy requires an update of this build. */
    private fun versionGated(): Boolean =
        versionPolicy?.let { p -> AppBuildIdentity.current()?.let(p::requiresUpdate) } == true

    private fun bindHome() {
        val projection = HomeProjectionPolicy.project(
            HomeProjectionInput(
                session = session.state,
                publicState = events.publicState(),
                accountState = events.accountState(),
                events = events.events(),
                runnerIdentities = runner.identities(),
                preparedCourseIds = runner.preparedCourseIds(),
                lifecyclePhases = race.lifecyclePhases(),
                lifecycleStartedAtMs = race.lifecycleStartedAtMs(),
                supporterStatus = cheer.homeStatus(),
                verifiedStaff = staff.verifiedStaff(),
                nowMs = System.currentTimeMillis(),
                participationIncomplete = runner.participationIncomplete() || staff.participationIncomplete(),
            ),
        )
        homePage.bind(
            projection,
            onRetry = { if (session.state is AccountSessionState.Failed) restoreSession() else afterSignIn(); events.loadPublic() },
            onBrowseEvents = { showTab(AppShellTab.EVENTS) },
            onSignIn = ShowAccountRef(this)::invoke,
            onOpenEvent = ::openEventDetail,
            onOpenStaff = staff::openStaffSummary,
            offlineSchedule = staff.offlineDoor,
            onOpenSchedule = staff::openSchedule,
        )
    }

    /**
     * STAFF and HOME both fall to the HOME title.
     */
    private fun rootTitle(tab: AppShellTab): Int = when (tab) {
        AppShellTab.EVENTS -> R.string.app_root_events
        AppShellTab.CHEER -> R.string.cheer_title
        AppShellTab.MY -> R.string.app_root_my
        else -> R.string.app_root_home
    }

    /** Fetches the current announcements with the stored ETag and shows the next popup. */
    internal fun loadAnnouncements() {
        // A fetch already LOADING makes this a no-op. The token and ETag are captured on the main
        // thread before the worker runs.
        if (announcementState == AnnouncementLoadState.LOADING) return
        announcementState = AnnouncementLoadState.LOADING
        val token = session.authenticatedToken()
        val etag = announcementEtag
        worker.execute {
            val result = runCatching { remote.currentAnnouncements(etag, token) }
            main.post {
                result.onSuccess {
                    // Only Updated replaces the snapshot and ETag; any other success keeps them,
                    // is marked READY and still tries a popup.
                    if (it is AnnouncementCurrentResult.Updated) {
                        announcementSnapshot = it.snapshot
                        announcementEtag = it.etag
                    }
                    announcementState = AnnouncementLoadState.READY
                    showNextAnnouncement()
                }.onFailure { announcementState = AnnouncementLoadState.UNAVAILABLE }
            }
        }
    }

    private fun showNextAnnouncement() {
        val notices = announcementSnapshot?.notices ?: return
        // Nothing shows without a snapshot, while a popup is already showing, or while the
        // activity is finishing.
        if (popup != null || isFinishing) return
        val key = AnnouncementLedgerStore.consumerKey(signedInAccountRef())
        val now = System.currentTimeMillis()
        val ledger = announcementLedger.load(key)
        // Popups wait while the intro or the version gate is up.
        val deferred = introDialog != null || versionGated()
        val notice = AnnouncementPopupPolicy.next(notices, ledger, now, deferred) ?: return
        // OPENED is recorded before the popup shows. Its dismissal records DISMISSED and then
        // looks for the next notice.
        recordAnnouncement(key, notice, AnnouncementAckAction.OPENED)
        popup = AnnouncementPopupDialog(this) {
            popup = null
            if (!destroying) {
                recordAnnouncement(key, notice, AnnouncementAckAction.DISMISSED)
                showNextAnnouncement()
            }
        }.also {
            it.bind(notice)
            it.show()
        }
    }

    private fun recordAnnouncement(key: String, notice: AnnouncementNotice, action: AnnouncementAckAction) {
        val ledger = AnnouncementPopupPolicy.record(announcementLedger.load(key), notice, action, System.currentTimeMillis())
        // A failed save is ignored; receipts are still sent from whatever the ledger holds.
        runCatching { announcementLedger.save(key, ledger) }
        sendAnnouncementReceipts(key)
    }

    private fun sendAnnouncementReceipts(key: String) {
        // An empty outbox sends nothing. The token is captured on the main thread.
        val receipts = announcementLedger.load(key).outbox.takeIf { it.isNotEmpty() } ?: return
        val token = session.authenticatedToken()
        worker.execute {
            val sent = runCatching { remote.acknowledgeAnnouncements(receipts, token) }.isSuccess
            if (sent) main.post {
                // The ledger is reloaded and only the sent receipts are removed. If [a, b] was
                // sent while c was queued, the outbox ends as [c].
                val current = announcementLedger.load(key)
                runCatching {
                    announcementLedger.save(key, current.copy(outbox = current.outbox.filterNot(receipts::contains)))
                }
            }
        }
    }

    private companion object {
        /**
         * Preference file name and Bundle keys for the saved shell state.
         */
        const val AnnouncementPreferences = "racevibe_announcement_ledger_v1"
        const val SavedTab = "shell.tab"
        const val SavedDetailEventId = "shell.detail_event_id"
        const val SavedDetailReturnTab = "shell.detail_return_tab"
        const val SavedRaceScreen = "shell.race_screen"
    }
}
