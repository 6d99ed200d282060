/*
 * Shows the staff duty schedule for one event. It checks the event id passed in the launching
 * intent, builds a header, a scrolling body and a bottom navigation bar inside an overlay shell,
 * and shows any cached snapshot before fetching a new one. Each start calls load(), which runs the
 * request on one background thread, decodes and caches the response there, and then posts the
 * result to the main thread, where a generation counter drops stale results. Every state change
 * goes through render(), which asks StaffDutySchedulePolicy for a presentation and binds the
 * header and the panel to it.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StaffDutyScheduleActivity : Activity() {
  companion object {
    private const val ExtraEventId = "com.privitec.racevibe.extra.STAFF_SCHEDULE_EVENT_ID"
    private const val FilterAll = "ALL"
    private const val FilterGroup = "GROUP"
    private const val FilterMine = "MINE"
    private const val FilterPending = "PENDING"
    private const val SavedFilter = "staff_schedule_filter"
    private const val SavedFilterGroup = "staff_schedule_filter_group"

    fun intent(context: Context, eventId: String): Intent =
      Intent(context, StaffDutyScheduleActivity::class.java)
        .putExtra(ExtraEventId, eventId)
  }

  /**
   * With a single thread, background fetches run one after another. onDestroy interrupts this
   * thread with shutdownNow.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Results are posted through this handler so that the activity fields are only changed on the
   * main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private var eventId = ""
  private var remote: RaceVibeRemoteService? = null
  private var cache: StaffDutyScheduleCache? = null
  private lateinit var bottomChrome: RaceVibeBottomNavigationView
  private var snapshot: StaffDutyScheduleSnapshot? = null
  /**
   * Holds the publishedAtMs of the snapshot that was shown before the latest replacement and
   * passes it to the policy. It is null when there was none.
   */
  private var previousPublishedAtMs: Long? = null
  private var loading = false
  private var failure: StaffDutyScheduleFailure? = null
  /**
   * Goes up by one on each load. A posted result is applied only if the generation it captured
   * still matches this value.
   */
  private var requestGeneration = 0L
  /**
   * Set only as a side effect of ensureCache. It stays null while no credential can be loaded, and
   * then cache reads and writes are skipped.
   */
  private var accountScope: String? = null
  private var filter: StaffDutyScheduleFilter = StaffDutyScheduleFilter.All
  private var query: String = ""
  private var selectedDayMs: Long? = null
  /**
   * Set by jumpToDay and cleared once StaffDutyScheduleDaySelection.pinExpired reports that the
   * pin taken at pinnedAtMs has run out.
   */
  private var pinnedDayMs: Long? = null
  private var pinnedAtMs: Long = 0L
  /**
   * Set once the panel first exposes a now-line anchor, so the automatic scroll to the current
   * time happens only once.
   */
  private var scrolledToNow = false
  private lateinit var body: RaceVibeBodyScrollView
  private lateinit var header: StaffDutyScheduleHeaderView
  private lateinit var panel: StaffDutyScheduleView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra, or one that fails validSlug, leaves eventId empty. ensureCache checks
    // validSlug again before it builds a cache.
    eventId = intent
      ?.getStringExtra(ExtraEventId)
      ?.takeIf(RunnerIdentityDecoder::validSlug)
      .orEmpty()
    // The filter is restored before the views exist, so the first render already uses it.
    filter = restoreFilter(savedInstanceState)
    // If parsing fails, remote stays null and every load reports SERVICE_UNAVAILABLE.
    remote = ServiceOrigin.parse("https://auth.app.example", false)
      ?.let(::RaceVibeRemoteService)
    panel = StaffDutyScheduleView(this).apply {
      setOnRetry { load() }
    }
    header = StaffDutyScheduleHeaderView(this).apply {
      applySystemBarInsets(includeBottom = false)
      onBack = { finish() }
      onJumpToDay = { dayStartMs -> jumpToDay(dayStartMs) }
      // Unchanged text is ignored, so typing events that repeat the current query do not
      // re-render.
      onQueryChanged = { next ->
        if (next != query) {
          query = next
          render()
        }
      }
      // The chosen filter is stored as is. render() may then replace it with the filter the policy
      // returns.
      onSelectFilter = { next ->
        filter = next
        render()
      }
    }
    body = RaceVibeBodyScrollView(this).apply {
      setBackgroundColor(getColor(R.color.rv_background))
      addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    bottomChrome = RaceVibeBottomNavigationView(this).apply {
      applySystemBarInsets(includeTop = false)
      bind(AppShellTab.STAFF, ::openShellTab, hasStaffCredential = true)
    }
    setContentView(
      RaceVibeOverlayShellLayout(this).apply {
        setBackgroundColor(getColor(R.color.rv_background))
        attach(body, listOf(header), listOf(bottomChrome))
      },
    )
    // The order matters here: scroll tracking is installed, any cached copy is restored, and then
    // render shows that copy before onStart starts the network load.
    installDayTracking()
    restoreCachedCopy()
    render()
  }

  override fun onStart() {
    super.onStart()
    // A load starts on every start. load ignores the call while an earlier request is still in
    // flight.
    load()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // A Group filter also saves its label, because restoreFilter needs both keys to rebuild it.
    when (val current = filter) {
      StaffDutyScheduleFilter.All -> outState.putString(SavedFilter, FilterAll)
      StaffDutyScheduleFilter.Mine -> outState.putString(SavedFilter, FilterMine)
      StaffDutyScheduleFilter.Pending -> outState.putString(SavedFilter, FilterPending)
      is StaffDutyScheduleFilter.Group -> {
        outState.putString(SavedFilter, FilterGroup)
        outState.putString(SavedFilterGroup, current.label)
      }
    }
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    worker.shutdownNow()
    // Drops any result posted by the worker that has not run yet, so nothing binds views after
    // destruction.
    main.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  /**
   * A missing or unknown saved value gives All. A Group label is accepted only if it is not blank,
   * is at most 40 characters and has no control characters, so a 41-character label falls back to
   * All.
   */
  private fun restoreFilter(savedInstanceState: Bundle?): StaffDutyScheduleFilter =
    when (savedInstanceState?.getString(SavedFilter)) {
      FilterMine -> StaffDutyScheduleFilter.Mine
      FilterPending -> StaffDutyScheduleFilter.Pending
      FilterGroup -> {
        val label = savedInstanceState?.getString(SavedFilterGroup)
        if (label.isNullOrBlank() || label.length > 40 || label.any(Char::isISOControl)) {
          StaffDutyScheduleFilter.All
        } else {
          StaffDutyScheduleFilter.Group(label)
        }
      }
      else -> StaffDutyScheduleFilter.All
    }

  /**
   * The STAFF tab just closes this screen. Any other tab reopens RaceVibeActivity on that tab and
   * then closes this screen.
   */
  private fun openShellTab(tab: AppShellTab) {
    if (tab == AppShellTab.STAFF) {
      finish()
      return
    }
    startActivity(
      Intent(this, RaceVibeActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("com.privitec.racevibe.extra.OPEN_TAB", tab.wire),
    )
    finish()
  }

  // 캐시된 스냅샷이 있으면 먼저 보인다.
  private fun restoreCachedCopy() {
    // ensureCache runs first because it is what sets accountScope. The scope check only makes
    // sense after it.
    val store = ensureCache() ?: return
    val scope = accountScope ?: return
    // Any failure to load leaves snapshot null. previousPublishedAtMs then mirrors whatever was
    // loaded.
    snapshot = runCatching { store.load(scope, eventId, System.currentTimeMillis()) }.getOrNull()
    previousPublishedAtMs = snapshot?.publishedAtMs
  }

  private fun ensureCache(): StaffDutyScheduleCache? {
    // The cache is memoized, so later calls reuse it without loading the credential again.
    cache?.let { return it }
    if (!RunnerIdentityDecoder.validSlug(eventId)) return null
    val credential = runCatching {
      androidAccountCredentialStore(this).load()
    }.getOrNull() ?: return null
    accountScope = StaffDutyScheduleCache.scope(credential.accountRef, eventId)
    return androidStaffDutyScheduleCache(this, credential.accountRef, eventId)
      .also { cache = it }
  }

  private fun load() {
    // The guards run in this order: service, session lease, then the in-flight flag. The first two
    // record a failure and render before returning.
    val apiRemote = remote
    if (apiRemote == null) {
      failure = StaffDutyScheduleFailure.SERVICE_UNAVAILABLE
      render()
      return
    }
    val lease = lease()
    if (lease == null) {
      failure = StaffDutyScheduleFailure.INVALID_SESSION
      render()
      return
    }
    if (loading) return
    loading = true
    failure = null
    requestGeneration += 1
    val generation = requestGeneration
    // This render shows the loading state, with the failure cleared.
    render()
    worker.execute {
      // runCatching catches any exception from session activation or the request, so the worker
      // never throws.
      val response = runCatching {
        RaceVibeAccountSessionAuthority.instance
          .withActive(lease, androidAccountCredentialStore(this)) { credential ->
            apiRemote.staffDutySchedule(eventId, credential.token)
          }
      }
      val body = response.getOrNull()
      val parsed = body?.let {
        val store = ensureCache()
        val scope = accountScope
        // 디코드를 통과한 응답만 캐시에 저장한다.
        val decoded = StaffDutyScheduleContract.decode(it.bytes, eventId, it.receivedAtMs)
        // A response is cached only if it decoded and a store and scope exist. Errors while saving
        // are swallowed, so the decoded result is still shown.
        if (decoded != null && store != null && scope != null) {
          runCatching { store.save(scope, eventId, it) }
        }
        decoded
      }
      main.post {
        if (generation != requestGeneration) return@post
        loading = false
        if (parsed != null) {
          // For example, if the cached snapshot was published at 1000 and the new one at 2000,
          // previousPublishedAtMs becomes 1000.
          previousPublishedAtMs = snapshot?.publishedAtMs
          snapshot = parsed
          failure = null
        } else {
          // The failure is the one a StaffDutyScheduleException carries. Otherwise it is
          // SERVICE_UNAVAILABLE when there is no response body, or RESPONSE_REJECTED when a body
          // came back but failed to decode.
          failure = (response.exceptionOrNull() as? StaffDutyScheduleException)?.failure
            ?: if (body == null) StaffDutyScheduleFailure.SERVICE_UNAVAILABLE else StaffDutyScheduleFailure.RESPONSE_REJECTED
          // 로그아웃 수준의 신호만 캐시를 지운다. 일시 장애는 캐시를 보존하고,
          // 화면도 이전 스냅샷을 유지한다.
          if (failure == StaffDutyScheduleFailure.NOT_AUTHORIZED) {
            runCatching { ensureCache()?.clear() }
            snapshot = null
            previousPublishedAtMs = null
          }
        }
        render()
      }
    }
  }

  /**
   * Returns null if the stored credential cannot be loaded or its expiresAtMs is not after now. If
   * no lease is active, it activates one from the credential. It returns the active lease only
   * when it matches the credential's accountRef and sessionEpoch; a lease for another account
   * gives null.
   */
  private fun lease(): AccountSessionLease? {
    val credentialStore = androidAccountCredentialStore(this)
    val credential = runCatching { credentialStore.load() }.getOrNull() ?: return null
    if (credential.expiresAtMs <= System.currentTimeMillis()) return null
    val authority = RaceVibeAccountSessionAuthority.instance
    if (authority.lease() == null) authority.activate(credential)
    val lease = authority.lease() ?: return null
    return lease.takeIf { it == AccountSessionLease(credential.accountRef, credential.sessionEpoch) }
  }

  private fun presentation(): StaffDutySchedulePresentation =
    StaffDutySchedulePolicy.present(
      loading = loading,
      snapshot = snapshot,
      failure = failure,
      filter = filter,
      deviceNowMs = System.currentTimeMillis(),
      zone = StaffDutyScheduleFormat.raceZone,
      previousPublishedAtMs = previousPublishedAtMs,
      query = query,
      selectedDayMs = selectedDayMs,
    )

  private fun render() {
    val presentation = presentation()
    // render takes on the filter that the policy returns, so onSaveInstanceState and later renders
    // use that value.
    filter = presentation.filter
    header.bind(presentation)
    panel.bind(presentation)
    scrollToNowLineOnce()
  }

  // 그 날의 밴드(없으면 그 날에 걸친 축 블록)로 스크롤하고 선택한 날을 고정한다.
  private fun jumpToDay(dayStartMs: Long) {
    val zone = StaffDutyScheduleFormat.raceZone
    // The day band is used first. Otherwise it falls back to the first axis block whose spanned
    // days include the day. If neither exists, the selection is left unchanged.
    val target = panel.dayBandAnchors[dayStartMs]
      ?: panel.axisBlockAnchors.firstOrNull { (block, _) ->
        StaffDutyScheduleSearch.spannedDays(block, zone).contains(dayStartMs)
      }?.second
      ?: return
    // The pin is passed to StaffDutyScheduleDaySelection.resolve while the smooth scroll moves
    // past other day bands.
    pinnedDayMs = dayStartMs
    pinnedAtMs = System.currentTimeMillis()
    selectedDayMs = dayStartMs
    header.bind(presentation())
    // Posting the scroll waits for the pending layout, so the view offsets are current.
    body.post { body.smoothScrollTo(0, scrollTargetFor(target)) }
  }

  private fun scrollTargetFor(target: View): Int {
    // Adds up the top offsets of each view on the way up to body, then subtracts body's top
    // padding and clamps at 0. For example, a target with an offset of 120 and a padding of 80
    // gives 40.
    var y = 0
    var view: View? = target
    while (view != null && view !== body) {
      y += view.top
      view = view.parent as? View
    }
    return (y - body.paddingTop).coerceAtLeast(0)
  }

  // 스크롤 위치 = 화면 최상단 이하에 걸린 마지막 day 밴드. 칩이 현재 보는 날을 따라간다.
  private fun installDayTracking() {
    body.viewTreeObserver.addOnScrollChangedListener {
      // This is the content y that sits at the inner edge of the body's top padding.
      val anchorY = body.scrollY + body.paddingTop
      // Picks the last band that starts at or above that edge. If no band is above it, the first
      // key is used, and an empty map gives null.
      val scrolledDay = panel.dayBandAnchors.entries
        .lastOrNull { (_, view) -> scrollTargetFor(view) + body.paddingTop <= anchorY }
        ?.key
        ?: panel.dayBandAnchors.keys.firstOrNull()
      val now = System.currentTimeMillis()
      // An expired pin is cleared before resolving, so it no longer overrides the scrolled day.
      if (pinnedDayMs != null && StaffDutyScheduleDaySelection.pinExpired(pinnedAtMs, now)) {
        pinnedDayMs = null
      }
      val next = StaffDutyScheduleDaySelection.resolve(scrolledDay, pinnedDayMs, pinnedAtMs, now)
      // The header is bound again only when the resolved day actually changes.
      if (next != selectedDayMs) {
        selectedDayMs = next
        header.bind(presentation())
      }
    }
  }

  // 현재 시각 줄이 처음 생기면 한 번만 그 위치로 스크롤한다.
  private fun scrollToNowLineOnce() {
    // scrolledToNow is set only once an anchor exists, so earlier renders without a now line keep
    // trying.
    if (scrolledToNow) return
    val anchor = panel.nowLineAnchor ?: return
    scrolledToNow = true
    body.post { body.smoothScrollTo(0, scrollTargetFor(anchor)) }
  }
}
