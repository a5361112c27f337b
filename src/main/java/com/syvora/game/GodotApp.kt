package com.syvora.game

import org.godotengine.godot.GodotActivity

/** The game activity that PrivacyGateActivity starts: the engine and its plugins run here. */
class GodotApp : GodotActivity()
