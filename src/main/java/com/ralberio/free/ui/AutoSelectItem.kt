/*
 * Renders a list row that clears the chosen node and switches back to automatic selection. The row
 * reads selectedNode to choose its background, text colour and check mark. On click it writes an
 * empty value to both the shared state and the "selected_node" preference, then closes the picker
 * by setting showNodePicker to false.
 */
package com.ralberio.free.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.ui.theme.Accent
import com.ralberio.free.ui.theme.AccentSuccess
import com.ralberio.free.ui.theme.TextMain

internal class AutoSelectItem(
    private val prefs: SharedPreferences,
    private val selectedNode: MutableState<String>,
    private val showNodePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The tinted primary background shows only while no node is selected, so the row looks
        // active exactly when automatic selection is in effect.
        val itemBg = if (selectedNode.value.isBlank()) {
            Accent.copy(0.1f)
        } else {
            Color.Transparent
        }
        // A blank selected node means the node is chosen automatically
        val clearSelection: () -> Unit = remember(prefs) {
            {
                selectedNode.value = ""
                // apply() saves in the background, while the state set just above updates the UI
                // at once.
                prefs.edit().putString("selected_node", "").apply()
                showNodePicker.value = false
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(itemBg)
                .clickable(onClick = clearSelection)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "自动选择最优线路",
                modifier = Modifier.weight(1f),
                color = if (selectedNode.value.isBlank()) Accent else TextMain,
                fontSize = 13.sp
            )
            // The check mark, like the highlight, depends only on whether the selection is blank.
            if (selectedNode.value.isBlank()) Text(
                text = "✓",
                color = AccentSuccess,
                fontSize = 13.sp
            )
        }
    }

}
