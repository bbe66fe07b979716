/*
 * Base for screen view models: a subclass exposes a state flow, takes actions through
 * processAction and may emit one-off effects.
 */
package com.cyvelin.auth.tv.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

public abstract class BasicViewModel <ACTION: ViewModelAction, VIEWSTATE: ViewState, EFFECT: SideEffect>: ViewModel() {
    /**
     * The default flow keeps no emitter, so it never emits; subclasses that send effects override
     * it.
     */
    public open val sideEffect: SharedFlow<EFFECT> = MutableSharedFlow<EFFECT>().asSharedFlow()
    public abstract val viewState: StateFlow<VIEWSTATE>

    public abstract fun processAction(action: ACTION)
}
