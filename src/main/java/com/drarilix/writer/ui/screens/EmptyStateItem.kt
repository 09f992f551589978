/*
 * Shows the list placeholder; its title says loading while the flag is true, otherwise that no
 * applications exist yet.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.drarilix.writer.ui.components.EmptyState

@Composable
fun LazyItemScope.EmptyStateItem(loading: State<Boolean>) {
    EmptyState(
        if (loading.value) "正在加载" else "暂无签约申请",
        "作者提交申请后会出现在这里"
    )
}
