/*
 * Drives the privacy gate shown before the game. The gate is styled from a config with resource
 * fallbacks, and agree stores consent under privacy_agreed_v1 in godot_privacy, then starts
 * GodotApp. Stored consent skips the gate, the link opens the agreement through a chooser, and
 * quit or back exits the process. Each test builds a fresh gate and reads the intent it started
 * from the shadow activity.
 */
package com.syvora.game

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyGateActivityTest {

  /**
   * setup() runs create, start and resume, so by the time it returns the gate has already chosen
   * between showing itself and launching the game.
   */
  private fun startGate() = Robolectric.buildActivity(PrivacyGateActivity::class.java).setup().get()

  /**
   * Resolves a color resource against the application, to compare with what the gate shows when
   * the config leaves a value out.
   */
  private fun colorOf(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

  private fun PrivacyGateActivity.text(id: Int) = findViewById<TextView>(id)

  @Test
  fun showsGateStyledByConfigWithResourceFallbacks() {
    val gate = startGate()
    // Set by the test config.
    assertEquals(Color.BLACK, (gate.findViewById<android.view.View>(R.id.root).background as ColorDrawable).color)
    assertEquals("隐私保护指引", gate.text(R.id.title).text.toString())
    assertEquals("本游戏仅收集登录、防沉迷与排行榜所需的信息。", gate.text(R.id.textview).text.toString().trim())
    assertEquals(Color.parseColor("#eeeeee"), gate.text(R.id.textview).currentTextColor)
    assertEquals("好的", gate.text(R.id.agree).text.toString())
    assertEquals(Color.WHITE, gate.text(R.id.agree).currentTextColor)
    // Omitted or invalid in the test config: the resources stay.
    assertEquals(colorOf(R.color.privacy_panel),
      (gate.findViewById<android.view.View>(R.id.content).background as ColorDrawable).color)
    assertEquals(colorOf(R.color.privacy_title), gate.text(R.id.title).currentTextColor)
    assertEquals(colorOf(R.color.privacy_gold), gate.text(R.id.link_full_agreement).currentTextColor)
    assertEquals(colorOf(R.color.privacy_title), gate.text(R.id.quit).currentTextColor)
    assertEquals(gate.getString(R.string.privacy_link), gate.text(R.id.link_full_agreement).text.toString())
    assertEquals(gate.getString(R.string.privacy_quit), gate.text(R.id.quit).text.toString())
  }

  @Test
  fun agreeStoresConsentAndStartsGame() {
    val gate = startGate()
    // The tap writes the consent flag, starts GodotApp and finishes the gate.
    gate.text(R.id.agree).performClick()
    val prefs = gate.getSharedPreferences("godot_privacy", Context.MODE_PRIVATE)
    assertTrue(prefs.getBoolean("privacy_agreed_v1", false))
    assertEquals(GodotApp::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
    assertTrue(gate.isFinishing)
  }

  @Test
  fun brokenGateStartsGameWithoutStoringConsent() {
    // Without an AppCompat theme, setContentView throws inside the gate's try.
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.getActivityInfo(ComponentName(app, PrivacyGateActivity::class.java), 0)
    // Replaces the gate's manifest theme with a non-AppCompat one before the activity is built.
    shadowOf(app.packageManager).addOrUpdateActivity(info.apply { theme = android.R.style.Theme_Material })
    // Only create() runs, since the throw happens there; the gate must still hand off to the game
    // while leaving the consent flag false.
    val gate = Robolectric.buildActivity(PrivacyGateActivity::class.java).create().get()
    val prefs = gate.getSharedPreferences("godot_privacy", Context.MODE_PRIVATE)
    assertFalse(prefs.getBoolean("privacy_agreed_v1", false))
    assertEquals(GodotApp::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
  }

  @Test
  fun storedConsentGoesStraightToGame() {
    // commit() writes synchronously, so the flag is stored before the gate reads it during
    // creation.
    RuntimeEnvironment.getApplication().getSharedPreferences("godot_privacy", Context.MODE_PRIVATE)
      .edit().putBoolean("privacy_agreed_v1", true).commit()
    val gate = startGate()
    assertEquals(GodotApp::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
    assertTrue(gate.isFinishing)
    // The gate left before inflating its layout, so the agree button is absent.
    assertNull(gate.findViewById(R.id.agree))
  }

  @Test
  fun linkOpensChooserForConfigUrl() {
    val gate = startGate()
    // The click wraps an ACTION_VIEW intent for the config's agreement address in a chooser
    // instead of starting a viewer directly.
    gate.text(R.id.link_full_agreement).performClick()
    val chooser = shadowOf(gate).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals(Uri.parse("https://game.example/agreement"), view.data)
  }

  @Test
  fun quitAndBackLeaveTheApp() {
    // The same exit path is checked for the quit button and for back through the dispatcher.
    for (leave in listOf<(PrivacyGateActivity) -> Unit>(
      { it.text(R.id.quit).performClick() },
      { it.onBackPressedDispatcher.onBackPressed() },
    )) {
      val gate = startGate()
      val exits = mutableListOf<Int>()
      val previous = System.getSecurityManager()
      // System.exit would end the test JVM, so this manager records the status and throws instead;
      // the empty checkPermission lets every other check pass, including restoring the previous
      // manager.
      System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) {
          exits += status
          throw SecurityException("exit refused in tests")
        }
      })
      try {
        leave(gate)
      } catch (e: SecurityException) {
      } finally {
        System.setSecurityManager(previous)
      }
      // Exactly one exit with status 0; isFinishing is true although the exit threw out of the
      // click, so finish ran before System.exit.
      assertEquals(listOf(0), exits)
      assertTrue(gate.isFinishing)
    }
  }
}
