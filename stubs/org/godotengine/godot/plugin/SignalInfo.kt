// Stand-in for the Godot engine's signal description: a name and its argument classes.
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
