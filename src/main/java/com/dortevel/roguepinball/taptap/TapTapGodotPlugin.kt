/*
 * Bridges a Godot game to the TapTap SDK for login, compliance checks and leaderboards. Each
 * method Godot calls wraps its work in runOnAndroidMain, starts the SDK on first use through
 * ensureTapSdkInitialized, then calls the SDK. Results come back to the game only as the signals
 * declared in getPluginSignals, and each is emitted inside runOnHostThread, whether it comes from
 * an SDK callback or an early input check. Three volatile flags record whether the SDK is
 * initialized and whether the compliance and leaderboard callbacks are registered, so repeated
 * calls don't redo that setup. The compliance callback is registered during initialization, while
 * the leaderboard callback is registered on the first leaderboard call.
 */
package com.dortevel.roguepinball.taptap

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class TapTapGodotPlugin(
    godot: Godot,
) : GodotPlugin(godot) {

    /**
     * Read without the lock on the fast path of ensureTapSdkInitialized; Volatile makes the write
     * done inside synchronized visible to that unlocked read on other threads.
     */
    @Volatile
    private var tapInitialized: Boolean = false

    /**
     * Set only after registration returns, so a registration that throws leaves it false and a
     * later call tries again.
     */
    @Volatile
    private var complianceCallbackRegistered: Boolean = false

    @Volatile
    private var leaderboardCallbackRegistered: Boolean = false

    override fun getPluginName(): String = "TapTapLoginPlugin"

    /**
     * Argument classes use boxed types via javaObjectType, and each list's order must match the
     * emitSignal calls below: login_completed is (success, cancelled, message) and score_submitted
     * is (success, code, message).
     */
    override fun getPluginSignals(): MutableSet<SignalInfo> {
        return mutableSetOf(
            SignalInfo("login_state_checked", Boolean::class.javaObjectType),
            SignalInfo(
                "login_completed",
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java
            ),
            SignalInfo("compliance_result", Int::class.javaObjectType, String::class.java),
            SignalInfo(
                "score_submitted",
                Boolean::class.javaObjectType,
                Int::class.javaObjectType,
                String::class.java
            ),
            SignalInfo("leaderboard_event", Int::class.javaObjectType, String::class.java)
        )
    }

    /**
     * Held in a field so the same object is the one registered, and it forwards every leaderboard
     * code and message unchanged as leaderboard_event.
     */
    private val leaderboardCallback = object : TapTapLeaderboardCallback {
        override fun onLeaderboardResult(code: Int, message: String) {
            runOnHostThread {
                emitSignal("leaderboard_event", code, message)
            }
        }
    }

    /**
     * Double-checked locking: the first check skips the lock once setup is done, and the second
     * stops a thread that waited on the lock from initializing again. With no activity or
     * application context it returns without setting the flag, so the next call retries; callers
     * still go on to call the SDK.
     */
    private fun ensureTapSdkInitialized() {
        if (tapInitialized) return
        synchronized(this) {
            if (tapInitialized) return
            val activity = activity ?: return
            val app = activity.applicationContext ?: return
            TapTapSdk.init(
                app,
                TapTapSdkOptions(
                    TAPTAP_CLIENT_ID,
                    TAPTAP_CLIENT_TOKEN,
                    0
                ),
                TapTapComplianceOptions(false, true)
            )
            // Registered under the same lock and before the flag is set, so the callback is in
            // place by the time any caller sees the SDK as initialized.
            registerComplianceCallbackOnce()
            tapInitialized = true
        }
    }

    private fun registerComplianceCallbackOnce() {
        if (complianceCallbackRegistered) return
        TapTapCompliance.registerComplianceCallback(
            object : TapTapComplianceCallback {
                override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                    // Takes "msg" first, then "message", then the first value in map iteration
                    // order, else an empty string; for example {"message": "x"} gives "x" and a
                    // null map gives "".
                    val detail = extra?.get("msg")?.toString()
                        ?: extra?.get("message")?.toString()
                        ?: extra?.values?.firstOrNull()?.toString()
                        ?: ""
                    runOnHostThread {
                        emitSignal("compliance_result", code, detail)
                    }
                }
            }
        )
        complianceCallbackRegistered = true
    }

    /**
     * Initializes the SDK first, so register_leaderboard_callback works even when no other plugin
     * method has run yet.
     */
    private fun registerLeaderboardCallbackOnce() {
        if (leaderboardCallbackRegistered) return
        ensureTapSdkInitialized()
        TapTapLeaderboard.registerLeaderboardCallback(leaderboardCallback)
        leaderboardCallbackRegistered = true
    }

    /**
     * With an activity the block is posted to its UI thread and runs later; without one it runs at
     * once on the calling thread.
     */
    private fun runOnAndroidMain(block: () -> Unit) {
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.runOnUiThread { block() }
        } else {
            block()
        }
    }

    /**
     * Lets the game register early so leaderboard_event signals can arrive before any leaderboard
     * is opened; repeat calls do nothing.
     */
    @UsedByGodot
    fun register_leaderboard_callback() {
        runOnAndroidMain {
            registerLeaderboardCallbackOnce()
        }
    }

    @UsedByGodot
    fun open_leaderboard(leaderboardId: String, collection: String) {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            registerLeaderboardCallbackOnce()
            // The activity is read again inside the posted block rather than captured at call
            // time, and is checked before use.
            val currentActivity = activity
            if (currentActivity == null) {
                runOnHostThread {
                    emitSignal("leaderboard_event", 1200, "missing_activity")
                }
                return@runOnAndroidMain
            }
            // A blank id ends with a signal instead of reaching the SDK, while a blank collection
            // falls back to "public".
            if (leaderboardId.isBlank()) {
                runOnHostThread {
                    emitSignal("leaderboard_event", 500002, "empty_leaderboard_id")
                }
                return@runOnAndroidMain
            }
            TapTapLeaderboard.openLeaderboard(
                currentActivity,
                leaderboardId,
                collection.ifBlank { "public" }
            )
        }
    }

    /**
     * The outcome arrives only through score_submitted: (false, 500002, "empty_leaderboard_id")
     * for a blank id, otherwise (true, 0, "") on success or (false, code, message) on failure.
     */
    @UsedByGodot
    fun submit_score(leaderboardId: String, score: Long) {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            registerLeaderboardCallbackOnce()
            if (leaderboardId.isBlank()) {
                runOnHostThread {
                    emitSignal("score_submitted", false, 500002, "empty_leaderboard_id")
                }
                return@runOnAndroidMain
            }
            val scores = listOf(
                SubmitScoresRequest.ScoreItem(leaderboardId, score)
            )
            TapTapLeaderboard.submitScores(
                scores,
                object : TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                    override fun onSuccess(data: SubmitScoresResponse) {
                        runOnHostThread {
                            emitSignal("score_submitted", true, 0, "")
                        }
                    }

                    override fun onFailure(code: Int, message: String) {
                        runOnHostThread {
                            emitSignal("score_submitted", false, code, message)
                        }
                    }
                }
            )
        }
    }

    /**
     * Emits true when getCurrentTapAccount returns any account and false when it returns null.
     */
    @UsedByGodot
    fun check_login_state() {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            val isLoggedIn = TapTapLogin.getCurrentTapAccount() != null
            runOnHostThread {
                emitSignal("login_state_checked", isLoggedIn)
            }
        }
    }

    /**
     * Emits (true, false, "") on success, (false, true, "") on cancel, and (false, false, message)
     * on failure, where the message falls back to "login_failed" when the exception has none.
     */
    @UsedByGodot
    fun start_login() {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            val currentActivity = activity
            if (currentActivity == null) {
                runOnHostThread {
                    emitSignal("login_completed", false, false, "missing_activity")
                }
                return@runOnAndroidMain
            }
            val loginScopes = arrayOf("public_profile")
            TapTapLogin.loginWithScopes(
                currentActivity,
                loginScopes,
                object : TapTapCallback<TapTapAccount> {
                    override fun onSuccess(account: TapTapAccount) {
                        runOnHostThread {
                            emitSignal("login_completed", true, false, "")
                        }
                    }

                    override fun onFail(exception: TapTapException) {
                        val message = exception.message ?: "login_failed"
                        runOnHostThread {
                            emitSignal("login_completed", false, false, message)
                        }
                    }

                    override fun onCancel() {
                        runOnHostThread {
                            emitSignal("login_completed", false, true, "")
                        }
                    }
                }
            )
        }
    }

    /**
     * Emits no signal, so the game must call check_login_state to see the new state.
     */
    @UsedByGodot
    fun tap_logout() {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            TapTapLogin.logout()
        }
    }

    /**
     * Needs an activity and a logged-in account; each missing piece ends with a compliance_result
     * signal carrying a fixed code. Otherwise the result of startup arrives through the compliance
     * callback registered during initialization.
     */
    @UsedByGodot
    fun start_compliance() {
        runOnAndroidMain {
            ensureTapSdkInitialized()
            val currentActivity = activity
            if (currentActivity == null) {
                runOnHostThread {
                    emitSignal("compliance_result", 1200, "missing_activity")
                }
                return@runOnAndroidMain
            }
            val account = TapTapLogin.getCurrentTapAccount()
            if (account == null) {
                runOnHostThread {
                    emitSignal("compliance_result", 1000, "not_logged_in")
                }
                return@runOnAndroidMain
            }
            // Prefer the union id; fall back to the open id when it is missing or empty.
            val userId = account.unionId.orEmpty().ifEmpty { account.openId.orEmpty() }
            // For example, a null unionId together with an empty openId leaves userId empty, so
            // startup is never called.
            if (userId.isEmpty()) {
                runOnHostThread {
                    emitSignal("compliance_result", 1200, "missing_user_identifier")
                }
                return@runOnAndroidMain
            }
            TapTapCompliance.startup(currentActivity, userId)
        }
    }

    private companion object {
        private const val TAPTAP_CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID"
        private const val TAPTAP_CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN"
    }
}
