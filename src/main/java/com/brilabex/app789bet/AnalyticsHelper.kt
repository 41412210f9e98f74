/*
 * Holds one Firebase Analytics instance for the app: listen must run before trackScreenLog, which
 * logs an event with the given name and a single event_values string, or only prints an error if
 * listen never ran.
 */
package com.brilabex.app789bet

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHelper {

	private var mFirebaseAnalytics: FirebaseAnalytics? = null
	/**
	 * Fixed at true, so each log guard below always passes.
	 */
	val log = true

	fun listen(context: Context) {
		if (log) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
			mFirebaseAnalytics?.setAnalyticsCollectionEnabled(log) // Bật Firebase Analytics Collection
		}
	}

	fun trackScreenLog(eventType: String, eventValues: String) {
		if (log) {
			if (mFirebaseAnalytics != null) {
				val bundle = Bundle().apply {
					putString("event_values", eventValues)
				}
				mFirebaseAnalytics!!.logEvent(eventType, bundle) // Ghi lại sự kiện với tên và bundle đã tạo
			} else {
				Log.e("FirebaseAnalytics", "Failed to track screen: FirebaseAnalytics not initialized.")
			}
		}
	}
}
