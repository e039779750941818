package com.selnebex.uniterm

import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.selnebex.reactlibrary.RNUnitermModule

/**
 * Hosts the React root. The delegate reads mainComponentName, so the string returned there must
 * match the JavaScript registration, or nothing renders.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "UniTerm"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag, fabricEnabled.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      )

  private val barcode = StringBuilder()

  /**
   * While RNUniterm captures keyboard input, the characters a keyboard-mode barcode scanner types
   * are collected here instead of reaching the views, and each Enter hands the text to
   * barcodeCaptured. Other keys (Back, Shift) go on as usual.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val module = RNUnitermModule.getInstance()
    val enter = event.keyCode == KeyEvent.KEYCODE_ENTER
    if (module == null || !module.isCapturingKeyboardInput || (!enter && event.unicodeChar == 0)) {
      return super.dispatchKeyEvent(event)
    }
    if (event.action == KeyEvent.ACTION_DOWN) {
      if (enter) {
        module.barcodeCaptured(barcode.toString())
        barcode.setLength(0)
      } else {
        barcode.append(event.unicodeChar.toChar())
      }
    }
    return true
  }
}
