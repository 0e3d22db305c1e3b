/*
 * Holds one app's label, package name and optional icon drawable.
 */
package com.ralberio.free.ui

import android.graphics.drawable.Drawable

data class TgApp(val label: String, val pkg: String, val icon: Drawable?)
