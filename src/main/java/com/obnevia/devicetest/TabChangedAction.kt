/*
 * Writes the given tab index into the shared tab state without any range check.
 */
package com.obnevia.devicetest

import androidx.compose.runtime.MutableIntState

internal class TabChangedAction(
    private val intTabState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(intTabIndex: Int) {
        intTabState.intValue = intTabIndex
    }
}
