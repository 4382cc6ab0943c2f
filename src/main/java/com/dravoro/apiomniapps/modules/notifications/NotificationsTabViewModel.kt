/*
 * Declares an empty view model that the tab fragment obtains at activity scope.
 */
package com.dravoro.apiomniapps.modules.notifications

import androidx.lifecycle.ViewModel

class NotificationsTabViewModel : ViewModel() {

}
