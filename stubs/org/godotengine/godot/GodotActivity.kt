// Stand-in for the Godot engine's GodotActivity: no engine runs here. On create it makes its Godot
// and the plugins that the app's manifest registers for it.
package org.godotengine.godot

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import org.godotengine.godot.plugin.GodotPlugin

open class GodotActivity : Activity() {

  lateinit var godot: Godot
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    godot = Godot(this)
    val meta = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
    for (key in meta?.keySet().orEmpty().filter { it.startsWith(PLUGIN_PREFIX) }) {
      val plugin = Class.forName(meta!!.getString(key)!!).getConstructor(Godot::class.java)
        .newInstance(godot) as GodotPlugin
      godot.plugins[plugin.getPluginName()] = plugin
    }
  }

  private companion object {
    const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
  }
}
