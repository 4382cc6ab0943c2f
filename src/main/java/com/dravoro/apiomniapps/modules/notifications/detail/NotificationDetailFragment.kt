/*
 * Shows one notification, read from the "notification" argument, under a toolbar wired to the
 * navigation controller. onViewCreated runs initUi once the view exists, because every lookup goes
 * through view!!. If the notification is unread, the view model is asked to mark it read. The text
 * on screen does not change after that call.
 */
package com.dravoro.apiomniapps.modules.notifications.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.mobilesdk.models.PushNotification
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class NotificationDetailFragment : BaseFragment() {

    companion object {
        fun newInstance() = NotificationDetailFragment()
    }

    /**
     * Null until initUi reads it from the arguments.
     */
    private var notification: PushNotification? = null
    /**
     * viewModels() scopes this to the fragment, so it outlives configuration changes.
     */
    private val mViewModel: NotificationDetailViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.notification_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after inflation, so view is non-null for the lookups in initUi.
        initUi()
    }

    override fun initListeners() {
        TODO("Not yet implemented")
    }

    override fun initUi() {
        val toolbar: Toolbar = view!!.findViewById(R.id.toolbar)
        toolbar.setupWithNavController(findNavController())
        toolbar.title = "Notification"
        // A missing argument casts to null, but the isRead check below then requires a
        // notification.
        notification = arguments?.get("notification") as PushNotification?
        val tvTitle: CCTextView = view!!.findViewById(R.id.tvTitle)
        tvTitle.text = notification?.title
        val tvDescription: CCTextView = view!!.findViewById(R.id.tvDescription)
        tvDescription.text = notification?.message

        // Only unread notifications trigger the call, so reopening a read one sends no request.
        if (!notification?.isRead!!) {
            mViewModel.readNotification(notification!!)
        }
    }
}
