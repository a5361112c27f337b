// Stand-in for the Godot engine: it holds the hosting activity, the plugins by name, and the script
// side's listener, which receives every signal a plugin emits.
package org.godotengine.godot

import android.app.Activity
import org.godotengine.godot.plugin.GodotPlugin

class Godot(val activity: Activity?) {

  val plugins = mutableMapOf<String, GodotPlugin>()

  var signalListener: ((plugin: GodotPlugin, name: String, args: List<Any?>) -> Unit)? = null
}
