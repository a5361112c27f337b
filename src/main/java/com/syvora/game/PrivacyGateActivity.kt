/*
 * Shows a privacy consent screen before GodotApp starts, using a stored flag to skip it once the
 * user has agreed. An optional JSON config in assets supplies colors, texts, the agreement link
 * and a summary text path, and any missing or invalid value falls back to a resource. Agreeing
 * stores the flag and launches the game, while quitting or pressing back ends the whole task and
 * process. Any exception during setup launches the game without storing the flag, so the gate
 * shows again on the next start.
 */
package com.syvora.game

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.syvora.game.privacy.entity.ConfigEntity
import com.google.gson.Gson
import java.io.InputStreamReader

/**
 * 隐私弹窗启动页：用户未同意前不启动 GodotApp。
 *
 * 展示文案：优先 assets/addons/GodotPrivacyPlugin/config.json 的 textPath，
 * 其次 res/raw/privacy_consent_summary，最后 strings 回退。
 */
class PrivacyGateActivity : AppCompatActivity() {

  /**
   * Lazily opened on first access in onCreate; this preferences file and KEY_PRIVACY_AGREED
   * together hold the consent state.
   */
  private val prefs by lazy { getSharedPreferences("godot_privacy", MODE_PRIVATE) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Returning here skips both the UI and the back callback, since the activity finishes right
    // away.
    if (prefs.getBoolean(KEY_PRIVACY_AGREED, false)) {
      launchGodotAndFinish()
      return
    }
    try {
      setContentView(R.layout.activity_privacy_gate)
      setFullScreen()
      val cfg = loadConfigOrNull()
      val fullAgreementUrl =
        cfg?.fullAgreementUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_AGREEMENT_URL
      applyTheme(cfg)
      bindSummaryText(cfg)
      bindLink(fullAgreementUrl, cfg)
      findViewById<AppCompatButton>(R.id.agree).setOnClickListener {
        // apply() writes to disk in the background, but the in-memory value is already true before
        // the game launches.
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply()
        launchGodotAndFinish()
      }
      findViewById<AppCompatButton>(R.id.quit).setOnClickListener { exitApp() }
    } catch (e: Exception) {
      // The flag is not written on this path, so consent is not recorded.
      Log.e(TAG, "Privacy gate failed, skip to game", e)
      launchGodotAndFinish()
    }
    // Replaces the default back behaviour so back quits the app like the quit button instead of
    // only closing this screen.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          exitApp()
        }
      },
    )
  }

  private fun applyTheme(cfg: ConfigEntity?) {
    val root = findViewById<ConstraintLayout>(R.id.root)
    val contentPanel = findViewById<LinearLayout>(R.id.content)
    val title = findViewById<TextView>(R.id.title)
    val summary = findViewById<TextView>(R.id.textview)
    val link = findViewById<TextView>(R.id.link_full_agreement)
    val agree = findViewById<AppCompatButton>(R.id.agree)
    val quit = findViewById<AppCompatButton>(R.id.quit)

    // 外层页面背景取 backgroundColor，内层容器背景取 contentColor
    root.setBackgroundColor(parseColor(cfg?.backgroundColor, R.color.privacy_bg))
    contentPanel.setBackgroundColor(parseColor(cfg?.contentColor, R.color.privacy_panel))
    // Each color goes through parseColor, so a null, blank or malformed hex in the config falls
    // back to its color resource.
    title.setTextColor(parseColor(cfg?.titleColor, R.color.privacy_title))
    summary.setTextColor(parseColor(cfg?.textColor, R.color.privacy_text))
    link.setTextColor(parseColor(cfg?.linkColor, R.color.privacy_gold))

    // Only null fields keep the layout text; an empty string from the config is applied as is.
    cfg?.agreeBtnText?.let { agree.text = it }
    cfg?.cancelBtnText?.let { quit.text = it }
    cfg?.linkText?.let { link.text = it }
    cfg?.title?.let { title.text = it }

    // runCatching swallows an invalid hex here, which keeps the layout's color with no resource
    // fallback and no log entry.
    cfg?.agreeBtn?.textColor?.let { agree.runCatching { setTextColor(Color.parseColor(it)) } }
    cfg?.cancelBtn?.textColor?.let { quit.runCatching { setTextColor(Color.parseColor(it)) } }
  }

  private fun bindSummaryText(cfg: ConfigEntity?) {
    val tv = findViewById<TextView>(R.id.textview)
    // All three sources are read on every call even when the asset text wins; asset text made only
    // of whitespace falls through to the raw resource.
    val fromAsset = cfg?.textPath?.let { loadTextFromAssetOrNull(it) }
    val fromRaw = loadTextFromRawOrNull(R.raw.privacy_consent_summary)
    val fallback = getString(R.string.privacy_summary_fallback)
    tv.text =
      when {
        !fromAsset.isNullOrBlank() -> fromAsset
        !fromRaw.isNullOrBlank() -> fromRaw
        else -> fallback
      }
  }

  private fun bindLink(url: String, cfg: ConfigEntity?) {
    val link = findViewById<TextView>(R.id.link_full_agreement)
    // applyTheme sets the same linkText, so both writes give the same result.
    cfg?.linkText?.let { link.text = it }
    link.setOnClickListener { openFullAgreement(url) }
  }

  private fun openFullAgreement(url: String) {
    try {
      // The chooser shows a picker each time; if nothing handles the URL, the error is only logged
      // and the gate stays open.
      startActivity(
        Intent.createChooser(
          Intent(Intent.ACTION_VIEW, Uri.parse(url)),
          getString(R.string.privacy_open_link_chooser),
        ),
      )
    } catch (e: ActivityNotFoundException) {
      Log.e(TAG, "No browser to open agreement url", e)
    } catch (e: Exception) {
      Log.e(TAG, "openFullAgreement failed: $url", e)
    }
  }

  /**
   * For example, "#FF0000" parses to opaque red, while "#12" throws IllegalArgumentException and
   * returns fallbackRes's color.
   */
  private fun parseColor(hex: String?, fallbackRes: Int): Int {
    if (hex.isNullOrBlank()) return ContextCompat.getColor(this, fallbackRes)
    return try {
      Color.parseColor(hex)
    } catch (e: IllegalArgumentException) {
      Log.w(TAG, "Invalid color: $hex", e)
      ContextCompat.getColor(this, fallbackRes)
    }
  }

  private fun loadConfigOrNull(): ConfigEntity? {
    return try {
      // A missing asset returns null through the elvis, and malformed JSON throws and is caught
      // below, so either way the built-in defaults apply.
      val text = loadTextFromAssetOrNull(CONFIG_ASSET_PATH) ?: return null
      Gson().fromJson(text, ConfigEntity::class.java)
    } catch (e: Exception) {
      Log.w(TAG, "loadConfigOrNull failed, use built-in defaults", e)
      null
    }
  }

  /** 读取 assets 中的文本（去掉 res:// 前缀），失败时返回 null。 */
  private fun loadTextFromAssetOrNull(path: String): String? {
    return try {
      val normalized = path.replace("res://", "")
      assets.open(normalized).use { input ->
        InputStreamReader(input, Charsets.UTF_8).buffered().readText()
      }
    } catch (e: Exception) {
      Log.w(TAG, "asset missing: $path", e)
      null
    }
  }

  private fun loadTextFromRawOrNull(resId: Int): String? {
    return try {
      // use() closes the stream even when reading fails.
      resources.openRawResource(resId)
        .use { InputStreamReader(it, Charsets.UTF_8).buffered().readText() }
    } catch (e: Exception) {
      Log.w(TAG, "raw resource missing: $resId", e)
      null
    }
  }

  private fun launchGodotAndFinish() {
    startActivity(Intent(this, GodotApp::class.java))
    finish()
  }

  private fun exitApp() {
    // finishAffinity closes this activity and those below it in the same affinity, then
    // System.exit ends the process.
    finishAffinity()
    System.exit(0)
  }

  private fun setFullScreen() {
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
      (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_FULLSCREEN
          or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    supportActionBar?.hide()

    // The bar colors come from the resource, not from the config's backgroundColor.
    val backgroundColor = ContextCompat.getColor(this, R.color.privacy_bg)
    window.statusBarColor = backgroundColor
    window.navigationBarColor = backgroundColor

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On API 30 and up the insets controller hides both bar types, and a swipe shows them briefly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.run {
        hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    }
  }

  companion object {
    private const val TAG = "PrivacyGate"
    /**
     * Changing this key makes every user see the gate again, because the old stored flag is no
     * longer read.
     */
    private const val KEY_PRIVACY_AGREED = "privacy_agreed_v1"

    private const val CONFIG_ASSET_PATH = "addons/GodotPrivacyPlugin/config.json"

    /**
     * Used when the config is missing or its fullAgreementUrl is blank.
     */
    private const val DEFAULT_AGREEMENT_URL =
      "https://agreement.example/privacy/full-agreement/"
  }
}
