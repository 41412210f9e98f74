package com.brilabex.app789bet

import android.view.View
import android.webkit.WebView
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TgActivityTest {

    @Test
    fun toggleButtonsHideAndShowTheNavigationBarAndTheWebView() {
        val activity = Robolectric.buildActivity(TgActivity::class.java).setup().get()
        val toggleButtons = activity.findViewById<Button>(R.id.btnToggleButtons)
        val toggleWebView = activity.findViewById<Button>(R.id.btnToggleWebView)
        val navigation = activity.findViewById<View>(R.id.navigationLayout)
        val webView = activity.findViewById<WebView>(R.id.webView)

        toggleButtons.performClick()
        assertEquals(View.GONE, navigation.visibility)
        assertEquals("Show Buttons", toggleButtons.text.toString())
        toggleButtons.performClick()
        assertEquals(View.VISIBLE, navigation.visibility)
        assertEquals("Hide Buttons", toggleButtons.text.toString())

        toggleWebView.performClick()
        assertEquals(View.GONE, webView.visibility)
        assertEquals("Show WebView", toggleWebView.text.toString())
        toggleWebView.performClick()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("Hide WebView", toggleWebView.text.toString())
    }
}
