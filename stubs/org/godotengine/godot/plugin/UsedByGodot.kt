// Stand-in for the Godot engine's marker of the plugin methods that scripts may call.
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
