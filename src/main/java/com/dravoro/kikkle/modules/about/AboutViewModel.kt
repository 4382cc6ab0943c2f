/*
 * View model for the about screen; it adds nothing to the base view model.
 */
package com.dravoro.kikkle.modules.about

import android.app.Application
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel

class AboutViewModel(application: Application) : BaseViewModel(application) {
}
