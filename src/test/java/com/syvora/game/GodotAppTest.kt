/*
 * Checks that creating the game activity makes the engine instantiate the manifest's plugin and
 * file it under the name scripts look up.
 */
package com.syvora.game

import com.dortevel.roguepinball.taptap.TapTapGodotPlugin
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GodotAppTest {

  @Test
  fun engineCreatesTheManifestsPlugin() {
    val game = Robolectric.buildActivity(GodotApp::class.java).setup().get()
    assertTrue(game.godot.plugins["TapTapLoginPlugin"] is TapTapGodotPlugin)
  }
}
