/*
 * Runs the app's start path end to end and prints each step. It resolves the launcher activity
 * from the manifest, prints the gate's texts and taps agree. It then builds the activity named by
 * the gate's started intent and calls each plugin method in the order a script would, printing
 * every emitted signal. Answers the SDK would get from its server are set just before the call
 * that consumes them.
 */
package com.syvora.game

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.dortevel.roguepinball.taptap.TapTapGodotPlugin
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's start on Robolectric, the Android host here (the README's start command; not part of
 * the test run): the launcher's gate, agree, the game activity, then the plugin called as a Godot
 * script would, with the TapTap stand-in's answers set where a server would give them.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

  @Suppress("UNCHECKED_CAST")
  private fun start(intent: Intent): Activity {
    // Builds whatever activity the intent names, so the gate's own hand-off decides what runs
    // next; the intent must carry an explicit component or this throws.
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
  }

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // setPackage limits resolution to this app, so its manifest's launcher entry decides which
    // activity opens first.
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
    val gate = start(launch.setClassName(info.packageName, info.name))
    println("${gate.javaClass.simpleName} shows:")
    for (id in listOf(R.id.title, R.id.textview, R.id.link_full_agreement, R.id.agree, R.id.quit)) {
      println("  [${gate.resources.getResourceEntryName(id)}] ${gate.findViewById<TextView>(id).text.trim()}")
    }
    println("tap agree")
    gate.findViewById<TextView>(R.id.agree).performClick()
    // The shadow only records the started intent, so it is built here; the cast fails if agree
    // leads anywhere other than GodotApp.
    val game = start(shadowOf(gate).nextStartedActivity) as GodotApp
    println("${game.javaClass.simpleName} started")
    val plugin = game.godot.plugins["TapTapLoginPlugin"] as TapTapGodotPlugin
    println("plugin found under \"${plugin.getPluginName()}\": ${plugin.javaClass.name}")
    // Installed after creation, so only signals from the calls below are printed.
    game.godot.signalListener = { _, name, args -> println("  signal $name $args") }

    println("check_login_state()"); plugin.check_login_state()
    println("start_login() (the stand-in signs in union id \"u-1\")")
    TapTapLogin.nextAnswer = TapTapAccount("u-1", "o-1"); plugin.start_login()
    println("check_login_state()"); plugin.check_login_state()
    // No compliance answer is set, so the compliance object answers code 1200.
    println("start_compliance() (no answer set: the stand-in can't reach the server)"); plugin.start_compliance()
    println("register_leaderboard_callback()"); plugin.register_leaderboard_callback()
    println("open_leaderboard(\"high_scores\", \"\") (the stand-in answers an event)")
    // An empty collection is passed; the page printed next shows what the plugin chose for it.
    TapTapLeaderboard.nextEvent = 0 to "page_opened"; plugin.open_leaderboard("high_scores", "")
    println("  page opened: ${TapTapLeaderboard.openedPage}")
    // No failure is set, so the submission succeeds.
    println("submit_score(\"high_scores\", 12345)"); plugin.submit_score("high_scores", 12345)
    println("tap_logout()"); plugin.tap_logout()
    println("check_login_state()"); plugin.check_login_state()
  }
}
