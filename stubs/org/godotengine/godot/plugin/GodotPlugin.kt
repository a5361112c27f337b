// Stand-in for the Godot engine's plugin base class: host-thread calls run at once, and a signal
// reaches the script side only when the plugin declares it with matching argument types.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {

  val activity: Activity?
    get() = godot.activity

  abstract fun getPluginName(): String

  open fun getPluginSignals(): MutableSet<SignalInfo> = mutableSetOf()

  fun runOnHostThread(action: Runnable) = action.run()

  fun emitSignal(signalName: String, vararg signalArgs: Any?) {
    val info = getPluginSignals().firstOrNull { it.name == signalName }
      ?: throw IllegalArgumentException("Signal $signalName is not declared")
    require(info.paramTypes.size == signalArgs.size &&
      info.paramTypes.indices.all { info.paramTypes[it].isInstance(signalArgs[it]) }) {
      "Signal $signalName does not take ${signalArgs.toList()}"
    }
    godot.signalListener?.invoke(this, signalName, signalArgs.toList())
  }
}
