/*
 * Shows the user's stores in a two-tab list with an optional map of store markers, and routes
 * store selection, scanned sale orders and notification-driven store lookups through
 * StoresViewModel. Setup runs in onViewCreated: the views and map are prepared, then tab,
 * map-toggle and refresh listeners are attached, then LiveData observers are registered, and
 * finally location permission is requested. A granted permission leads to a device location that
 * is pushed into the fragment, the view model and the list adapter. Each stores emission rebuilds
 * the adapter and adds map markers, and one-shot view model events trigger alerts or navigation.
 */
package com.dravoro.apiomniapps.modules.stores

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.StoresActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.Coordinate
import com.dravoro.apiomniapps.common.utils.IntentUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.accountStores.RVAccountStoresAdapter
import com.dravoro.kikkle.modules.stores.StoresViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

/**
 * Implements OnMapReadyCallback so that getMapAsync in initUi hands the map back through
 * onMapReady, which stores it in mMap for showMarkers.
 */
class StoresFragment : BaseFragment(), OnMapReadyCallback {
    private val mViewModel: StoresViewModel by viewModels()
    /**
     * Stays null until onMapReady runs, so markers requested before then are silently skipped.
     */
    private var mMap: GoogleMap? = null
    var mFusedLocationClient: FusedLocationProviderClient? = null


    companion object {
        private const val TAG = "LocationProvider"
        fun newInstance(): StoresFragment {
            return StoresFragment()
        }
    }

    /**
     * Rebuilt by setupAdapter on every stores emission rather than updated in place.
     */
    private var mAdapter: RVAccountStoresAdapter? = null
    /**
     * Last list accepted from the view model; onSaleScan searches it by external id, and
     * setupAdapter binds it to a new adapter.
     */
    private var mStores: List<Account> = emptyList()
    /**
     * Kept so that each newly built adapter starts with the most recent device position.
     */
    private var currentLocation = Coordinate()
    lateinit var mapFragment: SupportMapFragment
    /**
     * Allows the automatic switch to the All Stores tab only once, on the first emission.
     */
    private var isFirstLoad = true

    /**
     * Sends one location to three consumers: the field for future adapters, the view model, and
     * the adapter currently on screen, if there is one.
     */
    internal fun setCurrentLocation(coordinate: Coordinate) {
        currentLocation = coordinate
        mViewModel.updateCurrentLocation(coordinate)
        mAdapter?.setCurrentLatLong(coordinate.latitude, coordinate.longitude)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        return inflater.inflate(R.layout.stores_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        initObservers()
        mFusedLocationClient = activity?.let {
            LocationServices.getFusedLocationProviderClient(it)
        }
        requestLocation()
    }

    /**
     * Picks up a store chosen on another screen through this back stack entry's saved state. The
     * key is removed once the store is passed to the view model, so the same value is not selected
     * again.
     */
    override fun onResume() {
        super.onResume()
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Account>(
            "selectedStore"
        )
            ?.observe(viewLifecycleOwner) { account ->
                if (account != null) {
                    mViewModel.selectStore(account)
                    findNavController().currentBackStackEntry?.savedStateHandle?.remove<Account>(
                        "selectedStore"
                    )
                }
            }
    }

    /**
     * Asks only for fine location. A denial is ignored, so the list still loads without distance
     * data, and when a rationale would normally be shown the request simply continues without one.
     */
    private fun requestLocation() {
        Dexter.withContext(requireContext())
            .withPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    getCurrentLocation()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    /**
     * Runs before initListeners, so the tab selection that TabLayout makes when the first tab is
     * added reaches no listener and triggers no fetch.
     */
    override fun initUi() {
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText("My Stores"))
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText("All Stores"))

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        mapFragment.getMapAsync(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        // The map starts hidden, matching the Show Map label set below.
        mapFragment.view?.visibility = View.GONE
        requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Show Map"
        setupAdapter()

        // A notificationStoreId of -1 means no notification store is pending; any other value
        // starts a lookup of that account.
        if (CCAppManager.shared().notificationStoreId != -1) {
            goToNotifications()
        }
    }

    private fun initObservers() {
        // The scanned pair is store external id first and order external id second. It is removed
        // from the saved state before it is handled.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<String, String>>("scannedOrderInfo")
            ?.observe(viewLifecycleOwner) { scanValues ->
                findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<String, String>>("scannedOrderInfo")
                onSaleScan(scanValues.first, scanValues.second)
            }
        mViewModel.stores.observe(viewLifecycleOwner) { stores ->
            hideError()
            // Example: on the first emission with My Stores selected, an empty list makes the
            // fragment switch to All Stores. selectTab then fires onTabSelected, which calls
            // fetchAllStores. The empty list itself is not stored or drawn. Later empty lists go
            // down the else branch and are shown.
            if(requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 0 && stores.isEmpty() && isFirstLoad){
                requireView().findViewById<TabLayout>(R.id.tabLayout).selectTab(requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1), true)
                isFirstLoad = false
            } else {
                mStores = stores

                setupAdapter()
                showMarkers(stores)
            }
        }
        // A null loading value is treated as not loading.
        mViewModel.isLoading().observe(viewLifecycleOwner){ isLoading ->
            if(isLoading == true){
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        // The result pair is passed unchanged to the hosting activity. Nothing happens when the
        // host is not a StoresActivity.
        mViewModel.showScannedOrder.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { result ->
                (activity as? StoresActivity)?.moveToScannedOrder(
                    result.first,
                    result.second
                )
            }
        }

        mViewModel.exception.observe(viewLifecycleOwner) { exception ->
            exception.getContentIfNotHandledOrReturnNull()?.let { errorMessage ->
                UIUtil.showOKAlert(
                    requireContext(),
                    "Error",
                    errorMessage,
                    null
                )
            }
        }

        // Navigation happens only when an event yields non-null content; the content itself is not
        // used.
        mViewModel.isStoreSelected.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { _ ->
                findNavController().navigate(R.id.action_storesFragment_to_mainActivity)
            }
        }

        //show error message
        mViewModel.exception.observe(viewLifecycleOwner) { exception ->
            exception.getContentIfNotHandledOrReturnNull()?.let { errorMessage ->
                UIUtil.showOKAlert(
                    requireContext(),
                    "Error",
                    errorMessage,
                    null
                )
            }
        }

        // Navigates only when the event carries true; false is consumed without any action.
        mViewModel.goToNavigation.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { doAction ->
                if (doAction) {
                    findNavController().navigate(R.id.action_storesFragment_to_mainActivity)
                }
            }
        }

    }


    /**
     * Both ids must be non-empty. Example: a scan of ("S1", "O9") where S1 is in mStores asks for
     * the sales status of O9 at that account. If no loaded store has externalId S1, the view model
     * fetches the account by external id and creates the customer instead.
     */
    private fun onSaleScan(storeExternalId: String, orderExternalId: String) {
        if (storeExternalId != "" && orderExternalId != "") {
            val account = mStores.firstOrNull { account -> account.externalId == storeExternalId }
            if (account != null) {
                mViewModel.getSalesStatus(
                    account,
                    orderExternalId
                )
            } else {
                mViewModel.getAccountByExternalIdAndCreateCustomer(storeExternalId, orderExternalId)
            }
        }
    }


    /**
     * The adapter takes three callbacks in this order: open the store in maps, call the store, and
     * select the store.
     */
    private fun setupAdapter() {
        mAdapter = RVAccountStoresAdapter(mStores, { store ->
            if (store.latitude != 0.0 && store.longitude != 0.0) {
                IntentUtils.openMaps(requireContext(), store.latitude, store.longitude)
            }
        }, { store ->
            val phoneNumber = store.phoneNumber
            // Calls only when the phone number is non-null and non-empty.
            if (phoneNumber?.isNotEmpty() == true) {
                IntentUtils.initiateCall(requireContext(), phoneNumber)
            }
        }, { store ->
                mViewModel.selectStore(store)
                // Every tapped store is selected in the view model. A listing-only store also
                // navigates to the app page; other stores rely on the isStoreSelected observer to
                // move on.
                if(store.isListingOnly){
                    findNavController().navigate(R.id.action_storesFragment_to_appPageFragment)
                }
        })
        mAdapter?.setCurrentLatLong(currentLocation.latitude, currentLocation.longitude)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    fun goToNotifications(){
        // Uses the shared notification store id. The account it returns reaches this screen
        // through the view model's observed LiveData.
        mViewModel.getAccountById(CCAppManager.shared().notificationStoreId.toLong())
    }

    /**
     * Markers are only added here and never removed, so every call adds to the markers already on
     * the map.
     */
    private fun showMarkers(accounts: List<Account>) {
        for (store in accounts) {
            if (store.latitude != 0.0 && store.longitude != 0.0) {
                // Assumes the marker drawable is a bitmap; a different drawable type would fail
                // this cast.
                var bitmapDrawable: BitmapDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.marker) as BitmapDrawable
                val bitmap: Bitmap = bitmapDrawable.bitmap
                val markerOptions = MarkerOptions()
                // Scales the icon to 48 by 48 pixels without filtering.
                val smallMarker: Bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false)
                val storePosition = LatLng(store.latitude, store.longitude)
                markerOptions.title(store.displayName)
                markerOptions.position(storePosition)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                mMap?.addMarker(markerOptions)
            }
        }
    }

    /**
     * Tab position 0 loads My Stores and position 1 loads All Stores; reselecting a tab does not
     * reload it.
     */
    override fun initListeners() {
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (tab?.position == 0) {
                        mViewModel.fetchStores()
                    } else if (tab?.position == 1) {
                        mViewModel.fetchAllStores()
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

            })
        requireView().findViewById<LinearLayout>(R.id.llMapVisibility).setOnClickListener {
            // Fragment.isVisible also checks the view's own visibility, so this flips the map
            // between GONE and VISIBLE and keeps the label in step.
            if (mapFragment.isVisible) {
                mapFragment.view?.visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Show Map"
            } else {
                mapFragment.view?.visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Hide Map"
            }
        }

        // Refresh requests location again and reloads the current tab. The spinner is cleared at
        // once, and loading progress comes from the isLoading observer instead.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            requestLocation()
            if(requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 0){
                mViewModel.fetchStores()
            } else {
                mViewModel.fetchAllStores()
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        }
    }

    private fun showError() {
        requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    private fun hideError() {
        requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }

    /**
     * The my-location layer is turned on only if fine or coarse location is granted. Otherwise the
     * map is kept but that layer stays off.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mMap?.isMyLocationEnabled = true
    }

    /**
     * Run only from the permission-granted callback, which is why the missing-permission lint
     * warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        // Uses the cached last location when there is one. When it is null, updates are requested
        // with a 60000 ms interval, a fastest interval of 2000 ms and high accuracy. They are
        // delivered on the main looper to StoresFragmentGetCurrentLocationClosure1x1, which
        // receives this fragment.
        mFusedLocationClient?.lastLocation?.let {
            it.addOnSuccessListener { location ->
                if (location != null) {
                    setCurrentLocation(Coordinate(location.latitude, location.longitude))
                } else {
                    val locationRequest = LocationRequest.create()
                    locationRequest.interval = 60000
                    locationRequest.fastestInterval = 2000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

                    mFusedLocationClient?.requestLocationUpdates(
                        locationRequest, StoresFragmentGetCurrentLocationClosure1x1(this),
                        Looper.getMainLooper()
                    )
                }
            }
        }
    }

    private fun showLandmarks(coordinate: Coordinate) {}
}
