/*
 * Click handler that picks one named node: it stores nm in the shared state and in the
 * "selected_node" preference, then closes the picker.
 */
package com.ralberio.free.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class NodeSelectAction(
    private val nm: String,
    private val prefs: SharedPreferences,
    private val selectedNode: MutableState<String>,
    private val showNodePicker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        selectedNode.value = nm
        prefs.edit().putString("selected_node", nm).apply()
        showNodePicker.value = false
    }
}
