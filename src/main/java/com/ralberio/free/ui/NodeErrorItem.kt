/*
 * Shows a single status row in the node list: the error text held in nodeErr, or a loading message
 * while that text is blank.
 */
package com.ralberio.free.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.ui.theme.TextSub

internal class NodeErrorItem(
    private val nodeErr: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Text(
            text = nodeErr.value.ifBlank { "加载中…" },
            modifier = Modifier.padding(12.dp),
            color = TextSub,
            fontSize = 12.sp,
        )
    }

}
