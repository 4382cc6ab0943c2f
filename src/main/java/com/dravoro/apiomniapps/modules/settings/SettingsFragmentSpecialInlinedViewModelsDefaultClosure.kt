package com.dravoro.apiomniapps.modules.settings

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment itself as the owner for a `viewModels` delegate.
 */
class SettingsFragmentSpecialInlinedViewModelsDefaultClosure(
    private val fragment: Fragment
) : () -> Fragment {

    /**
     * Returns the same fragment on every call, so the delegate scopes view models to it.
     */
    override fun invoke(): Fragment = fragment
}
