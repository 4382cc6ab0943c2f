/*
 * Holds the curbside vehicle form's state and checks and saves its input. At construction,
 * vehicleInfo is seeded with the current user's most recent vehicle. validate reports the first
 * missing required field through error, or else adds a new VehicleInfo to the current user and
 * starts the server update. It returns before that update finishes, and an update failure is only
 * logged, so the caller never sees it.
 */
package com.dravoro.apiomniapps.modules.order.curbside

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CurbSideInformationViewModel(application: Application) : BaseViewModel(application) {

    val vehicleInfo = MutableLiveData<VehicleInfo>()

    init {
        val currentUser = CCAuthManager.shared().currentUser
        // lastOrNull yields null for an empty list, so the fragment's observer skips filling the
        // fields.
        vehicleInfo.postValue(currentUser.vehicleInfoList.lastOrNull())
    }

    fun validate(
        make: String,
        model: String,
        year: String,
        color: String,
        additionalInfo: String
    ): Boolean {
        // Checks run in order and only the first miss is reported: with make "" and year "", the
        // message is "Make is required"; whitespace-only text passes because only isEmpty is
        // tested.
        val error = when {
            make.isEmpty() -> {
                "Make is required"
            }

            model.isEmpty() -> {
                "Model is required"
            }

            year.isEmpty() -> {
                "Year is required"
            }

            color.isEmpty() -> {
                "Color is required"
            }

            else -> {
                null
            }
        }

        if (error.isNullOrEmpty()) {
            val newVehicleInfo = VehicleInfo().apply {
                this.make = make
                this.model = model
                this.year = year
                this.color = color
                this.additionalInfo = additionalInfo
            }
            // The in-memory user is updated before the upload, so a later lastOrNull returns this
            // entry even if the upload fails.
            CCAuthManager.shared().currentUser.addVehicleInfo(newVehicleInfo)
            // GlobalScope is not tied to this view model, so the upload goes on after the fragment
            // pops back.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    CCDataService.shared().updateCustomerVehicleInfo(
                        CCAppManager.shared().accountId,
                        CCAuthManager.shared().currentUserId,
                        newVehicleInfo
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The log label is the method name at the top of a fresh stack trace, or
                    // "Unknown" when the trace is empty.
                    AppUtils.logClientException(
                        "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                        e
                    )
                }
            }
        } else {
            this.error.postValue(error)
        }

        return error.isNullOrEmpty()
    }

}
