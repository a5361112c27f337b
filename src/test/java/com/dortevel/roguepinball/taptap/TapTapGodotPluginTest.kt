/*
 * Checks the TapTap plugin the way Godot scripts call it. Each test resets the shared TapTap SDK
 * objects, then starts the game activity so the engine builds the plugin from the manifest. Every
 * signal the plugin emits is recorded into one list. The SDK objects answer inside the call and
 * host-thread work runs at once, so each assertion can read the list straight after the calls. A
 * second plugin, built on an engine with no activity, covers the paths that need an activity.
 */
package com.dortevel.roguepinball.taptap

import com.syvora.game.GodotApp
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapTapGodotPluginTest {

  /**
   * Each entry is a signal name with its arguments, in emission order; tests compare the list
   * whole, so an extra or reordered signal fails them.
   */
  private val signals = mutableListOf<Pair<String, List<Any?>>>()
  private lateinit var plugin: TapTapGodotPlugin

  /** A plugin on an engine with no activity, as scripts reach it before the game activity exists. */
  private lateinit var detached: TapTapGodotPlugin

  @Before
  fun setUp() {
    // The SDK objects are process-wide singletons, so without these resets the inits, callbacks
    // and scores from an earlier test could carry into the next one.
    TapTapSdk.inits.clear()
    TapTapCompliance.callbacks.clear()
    TapTapLeaderboard.callbacks.clear()
    TapTapLeaderboard.submittedScores.clear()
    // Clears the current account, so every test starts signed out.
    TapTapLogin.logout()
    // setup() drives the activity through create, where GodotActivity builds the engine and
    // instantiates each plugin named in the manifest's meta-data.
    val godot = Robolectric.buildActivity(GodotApp::class.java).setup().get().godot
    // Installed after creation, so anything emitted during setup is not recorded.
    godot.signalListener = { _, name, args -> signals += name to args }
    // The map key is what getPluginName returns; under any other name the lookup gives null and
    // this cast throws.
    plugin = godot.plugins["TapTapLoginPlugin"] as TapTapGodotPlugin
    // Shares the listener, so signals from both plugins land in the same list in call order.
    detached = TapTapGodotPlugin(Godot(null).apply { signalListener = godot.signalListener })
  }

  /**
   * Signs in through the plugin so the account becomes current in TapTapLogin, then drops the last
   * signal, the sign-in result, so expected lists hold only the test's own signals.
   */
  private fun signIn(account: TapTapAccount) {
    TapTapLogin.nextAnswer = account
    plugin.start_login()
    signals.removeAt(signals.lastIndex)
  }

  @Test
  fun firstCallInitialisesSdkOnce() {
    // The detached call records no init, so initialisation needs an activity; the four later calls
    // on the attached plugin, of different methods, must share a single init.
    detached.check_login_state()
    assertEquals(0, TapTapSdk.inits.size)
    plugin.check_login_state()
    plugin.start_compliance()
    plugin.register_leaderboard_callback()
    plugin.submit_score("lb", 1)
    val init = TapTapSdk.inits.single()
    assertEquals(TapTapSdkOptions("YOUR_TAPTAP_CLIENT_ID", "YOUR_TAPTAP_CLIENT_TOKEN", 0), init.options)
    assertEquals(listOf(TapTapComplianceOptions(false, true)), init.moduleOptions)
    // Four calls but one compliance callback: registration happens once, not per call.
    assertEquals(1, TapTapCompliance.callbacks.size)
  }

  @Test
  fun loginStateFollowsSignInAndLogout() {
    // Expected: false before sign-in, true after it, false after tap_logout, each as
    // login_state_checked with one boolean.
    plugin.check_login_state()
    signIn(TapTapAccount("u", "o"))
    plugin.check_login_state()
    plugin.tap_logout()
    plugin.check_login_state()
    assertEquals(listOf(false, true, false).map { "login_state_checked" to listOf(it) }, signals)
  }

  @Test
  fun loginReportsEachOutcome() {
    // Each start_login consumes one nextAnswer; the signals are (success, cancelled, error)
    // triples. An exception without a message reports login_failed, and the detached plugin
    // reports missing_activity instead of the SDK's own failure text.
    TapTapLogin.nextAnswer = TapTapAccount("u", "o")
    plugin.start_login()
    TapTapLogin.nextAnswer = TapTapLogin.CANCEL
    plugin.start_login()
    TapTapLogin.nextAnswer = TapTapException("network down")
    plugin.start_login()
    TapTapLogin.nextAnswer = TapTapException()
    plugin.start_login()
    detached.start_login()
    assertEquals(
      listOf(
        listOf(true, false, ""),
        listOf(false, true, ""),
        listOf(false, false, "network down"),
        listOf(false, false, "login_failed"),
        listOf(false, false, "missing_activity"),
      ).map { "login_completed" to it },
      signals,
    )
  }

  @Test
  fun complianceUsesUnionIdElseOpenIdAndGuardsItsPreconditions() {
    // The guards fire in turn: not signed in gives 1000, no activity gives 1200 missing_activity,
    // and an account with both ids empty gives 1200 missing_user_identifier.
    plugin.start_compliance()
    detached.start_compliance()
    signIn(TapTapAccount("", ""))
    plugin.start_compliance()
    assertEquals(
      listOf(1000 to "not_logged_in", 1200 to "missing_activity", 1200 to "missing_user_identifier")
        .map { "compliance_result" to listOf(it.first, it.second) },
      signals,
    )
    // A present union id is passed to startup; with a null union id the open id is used instead.
    signIn(TapTapAccount("union", "open"))
    plugin.start_compliance()
    assertEquals("union", TapTapCompliance.userIdentifier)
    signIn(TapTapAccount(null, "open"))
    plugin.start_compliance()
    assertEquals("open", TapTapCompliance.userIdentifier)
  }

  @Test
  fun complianceResultTakesDetailFromMsgThenMessageThenFirstValue() {
    // Each pass sets the next compliance answer. msg wins over message, message is used alone,
    // otherwise the first value becomes text (7 gives "7"), and an empty or null map gives "".
    signIn(TapTapAccount("union", null))
    for (extra in listOf(
      mapOf("message" to "m", "msg" to "adult"),
      mapOf("message" to "m"),
      mapOf("other" to 7),
      emptyMap(),
      null,
    )) {
      TapTapCompliance.nextResult = 500 to extra
      plugin.start_compliance()
    }
    assertEquals(listOf("adult", "m", "7", "", "").map { "compliance_result" to listOf(500, it) }, signals)
  }

  @Test
  fun leaderboardEventsArriveOnceAfterRegistration() {
    // Two registrations still deliver one event, so the plugin keeps a single registration.
    plugin.register_leaderboard_callback()
    plugin.register_leaderboard_callback()
    TapTapLeaderboard.nextEvent = 2001 to "closed"
    plugin.open_leaderboard("lb", "friends")
    assertEquals(listOf("leaderboard_event" to listOf(2001, "closed")), signals)
  }

  @Test
  fun openLeaderboardOpensPageOrReportsWhy() {
    // A blank collection is opened as public. A blank id reports 500002 empty_leaderboard_id and
    // the detached plugin reports 1200 missing_activity; both arrive as leaderboard_event even
    // without a registered callback.
    plugin.open_leaderboard("lb", "friends")
    assertEquals("lb" to "friends", TapTapLeaderboard.openedPage)
    plugin.open_leaderboard("lb2", " ")
    assertEquals("lb2" to "public", TapTapLeaderboard.openedPage)
    plugin.open_leaderboard(" ", "friends")
    detached.open_leaderboard("lb", "friends")
    assertEquals(
      listOf(500002 to "empty_leaderboard_id", 1200 to "missing_activity")
        .map { "leaderboard_event" to listOf(it.first, it.second) },
      signals,
    )
  }

  @Test
  fun submitScoreSendsOneItemAndReportsOutcome() {
    // Success sends one ScoreItem and reports (true, 0, ""); a failure passes the SDK's code and
    // message through; an empty id reports 500002 empty_leaderboard_id.
    plugin.submit_score("lb", 42)
    assertEquals(listOf(SubmitScoresRequest.ScoreItem("lb", 42)), TapTapLeaderboard.submittedScores)
    TapTapLeaderboard.nextFailure = 401 to "not signed in"
    plugin.submit_score("lb", 43)
    plugin.submit_score("", 44)
    assertEquals(
      listOf(listOf(true, 0, ""), listOf(false, 401, "not signed in"), listOf(false, 500002, "empty_leaderboard_id"))
        .map { "score_submitted" to it },
      signals,
    )
  }
}
