/*
 * Lists account stores in a list and on a map, orders them by distance from the device, and sends
 * a chosen store on to the right ordering screen. After the view is created the fragment sets up
 * views and listeners, registers observers, asks for location permission and fetches stores. Each
 * stores emission is sorted, bound to a new adapter and drawn as map markers. Each device location
 * that arrives is stored and triggers a new fetch, so the list re-sorts. A store picked in the
 * list or passed back through the saved state handle goes to the view model, whose later events
 * decide between guest menu, customer creation and order screens.
 */
package com.dravoro.apiomniapps.modules.accountStores

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.OrderActivity
import com.dravoro.apiomniapps.activities.StoresActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.Coordinate
import com.dravoro.apiomniapps.common.utils.IntentUtils
import com.dravoro.apiomniapps.common.utils.LocationUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.kikkle.modules.stores.StoresViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class AccountStoresFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * Set in initUi from the child fragment with id mapView; its async callback is what later
     * fills mMap.
     */
    lateinit var mapFragment: SupportMapFragment
    private lateinit var mViewModel: AccountStoresViewModel

    /**
     * Fragment-scoped and used here only to look up a scanned order and report it back through
     * showScannedOrder.
     */
    private val mStoresViewModel: StoresViewModel by viewModels()

    /**
     * Last known device position; sortByLocation and the adapter read this field, not the view
     * model's copy.
     */
    private var currentLocation: Coordinate = Coordinate()

    private var mAdapter: RVAccountStoresAdapter? = null

    /**
     * Holds one default Account until the first stores emission replaces it with the sorted list.
     */
    private var mStores: List<Account> = listOf<Account>(Account ())

    /**
     * Must be assigned, by a list tap or a saved-state result, before the capabilities or
     * createCustomer events arrive, because their observers read it directly.
     */
    lateinit var mSelectedStore: Account

    /**
     * Stays null until onMapReady runs; markers drawn before then are skipped by the safe call.
     */
    private  var mMap: GoogleMap? = null

    var mFusedLocationClient : FusedLocationProviderClient? = null

    /**
     * Holds the single active update callback so it can be removed before a new request and in
     * onDestroyView.
     */
    private var mLocationCallback: LocationCallback? = null


    /**
     * Keeps the fragment field and the view model in step; requires mViewModel, which onCreateView
     * creates.
     */
    internal fun setCurrentLocation(value: Coordinate) {
        currentLocation = value
        mViewModel.updateCurrentLocation(currentLocation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Replaced again in initUi with a client built from the host activity.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // Scoped to this fragment, so it is created again whenever a new fragment instance is
        // made.
        mViewModel = ViewModelProvider(this).get(AccountStoresViewModel::class.java)
        return inflater.inflate(R.layout.account_stores_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        initObservers()
        requestLocation ()
        mViewModel.fetchStores()
    }

    override fun onResume() {
        super.onResume()
        // Reads results that another destination left in this entry's saved state handle.
        val entry = findNavController().currentBackStackEntry
        entry?.savedStateHandle?.getLiveData<Account>("selectedStore")
            ?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { store ->
                if (store != null) {
                    // The key is removed before acting so the same store is not handled again when
                    // the LiveData re-emits.
                    findNavController().currentBackStackEntry?.savedStateHandle?.remove<Account>("selectedStore")
                    mSelectedStore = store
                    mViewModel.onStoreSelected(store)
                } else {
                    // A null result means nothing was picked, so the list is fetched again.
                    mViewModel.fetchStores()
                }
            })

        // The pair holds the store id first and the sale id second, matching onSaleScan's
        // parameters.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<String, String>>("scannedOrderInfo")
            ?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { scannedOrderInfo ->
                findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<String, String>>("scannedOrderInfo")
                // Non-null is assumed here, unlike the selectedStore observer, which checks for
                // null.
                onSaleScan(scannedOrderInfo.first, scannedOrderInfo.second)
            })

    }

    /**
     * Dexter runs the runtime permission check; only a grant leads on to reading the location.
     */
    private fun requestLocation() {
        Dexter.withContext(requireContext())
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    getCurrentLocation ()
                }

                // A denial does nothing, so the list keeps the order the view model delivers and
                // no distances are set.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {

                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    // Continues the system prompt without showing any rationale UI first.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    override fun initUi() {
        // Null when the fragment is not attached to an activity, in which case getCurrentLocation
        // does nothing.
        mFusedLocationClient = activity?.let {
            LocationServices.getFusedLocationProviderClient(
                it
            )
        }
        requestLocation ()
        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // The map arrives later through onMapReady, so anything drawn before that is not shown.
        mapFragment.getMapAsync(this)

        requestLocation ()

        val rvStores: RecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        rvStores.layoutManager = LinearLayoutManager(requireContext())

        // Partner apps start with the map collapsed behind a toggle; the label matches the hidden
        // state so the click listener flips it correctly.
        if (CCAppManager.shared().appConfiguration.isPartnerApp) {
            requireView().findViewById<ImageView>(R.id.imgBanner).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMapVisibility).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llMapView).visibility = View.GONE
            requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Show Map"
        }
    }

    /**
     * Returns the input unchanged when either coordinate is exactly 0.0, e.g. latitude 0.0 with
     * longitude 10.5, which is treated as no known location.
     */
    private fun sortByLocation(stores: List<Account>): List<Account> {
        val currentLocation = this.currentLocation

        if (currentLocation.latitude == 0.0 || currentLocation.longitude == 0.0) {
            return stores
        }

        // Writes distance into each Account in place, so the objects held by the view model's list
        // change too.
        for (store in stores) {
            store.distance = LocationUtils.getDistanceInMeters(currentLocation, Coordinate(store.latitude, store.longitude))
        }

        // sortedBy returns a new list in ascending distance, nearest store first, and keeps the
        // order of ties.
        return stores.sortedBy { it.distance }
    }

    /**
     * Empty ids are ignored; the lookup result comes back through the showScannedOrder observer.
     */
    private fun onSaleScan(storeId: String, teraSaleId: String) {
        if (storeId != "" && teraSaleId != "") {
            mStoresViewModel.getAccountByExternalId(storeId, teraSaleId)
        }
    }

    private fun initObservers() {
        mViewModel.stores.observe(viewLifecycleOwner, { state ->
            if (state.isNotEmpty()) {
                hideError ()
            }

            when {
                state.isNotEmpty() -> {
                    // When no store has been chosen yet, the first store as emitted, before
                    // distance sorting, becomes the app-wide selected store.
                    if (!::mSelectedStore.isInitialized) CCAppManager.shared().setSelectedStore(state.first())
                    mStores = sortByLocation(state)
                    setupAdapter ()
                    // Markers use the unsorted list, which does not matter since the map does not
                    // depend on order.
                    showMarkers (state)
                }
            }
        })

        mViewModel.isLoading().observe(viewLifecycleOwner, { state ->
            when (state) {
                true -> showProcessing()
                else -> hideProcessing()
            }
        })

        // Each event wrapper is acted on only when it yields non-null content, so one emission
        // drives one navigation.
        mViewModel.accountCapabilities.observe(viewLifecycleOwner, { event ->
            val accountCapabilities = event.getContentIfNotHandledOrReturnNull()
            if (accountCapabilities != null) {
                // Attaches the fetched capabilities to the selected store before deciding where to
                // send the user.
                mSelectedStore.capabilities = accountCapabilities
                showStoreOrder (mSelectedStore)
            }
        })

        mViewModel.user.observe(viewLifecycleOwner, { event ->
            val user = event.getContentIfNotHandledOrReturnNull()
            if (user != null) {
                showOrderHome()
            }
        })

        mViewModel.createCustomer.observe(viewLifecycleOwner, { event ->
            val hasError = event.getContentIfNotHandledOrReturnNull()
            if (hasError != null) {
                // A true value makes another createCustomer call for the same store; false goes
                // straight to the order screens.
                if (hasError) {
                    mViewModel.createCustomer(mSelectedStore)
                } else {
                    showOrderHome()
                }
            }
        })

        mStoresViewModel.showScannedOrder.observe(viewLifecycleOwner, { event ->
            val scannedOrder = event.getContentIfNotHandledOrReturnNull()
            if (scannedOrder != null) {
                (activity as? StoresActivity)?.moveToScannedOrder(scannedOrder.first, scannedOrder.second)
            }
        })

        mViewModel.exception.observe(viewLifecycleOwner, { event ->
            val error = event.getContentIfNotHandledOrReturnNull()
            if (error != null) {
                UIUtil.showOKAlert(requireContext(), "Error", error, null)
            }
        })
    }

    /**
     * Logged-in users are checked for an association with the store through the view model; guests
     * go to the menu directly.
     */
    private fun showStoreOrder(store: Account) {
        if (CCAuthManager.shared().isLoggedIn) {
            var user = CCAuthManager.shared().currentUser
            mViewModel.isCustomerAssociatedWithAccount(user.id, store.id)
        } else {
            showGuestStoreMenu()
        }
    }

    private fun showGuestStoreMenu() {
        // A null or false mobileOrdering flag leaves the user on the store list.
        if (mSelectedStore.capabilities.mobileOrdering == true) {
            findNavController().navigate(R.id.action_accountStoresFragment_to_storeMenuFragment)
        }
    }

    private fun showOrderHome() {
        // Skips navigation entirely if the fragment has no context.
        context?.let {
            if (CCAppManager.shared().appConfiguration.isPartnerApp || CCAppManager.shared().appConfiguration.isBrandedApp) {
                findNavController().navigate(R.id.action_accountStoresFragment_to_mainActivity)
            } else {
                // Both flags must be exactly true; null counts as disabled, so OrderActivity is
                // not started.
                if (mSelectedStore.capabilities.mobileOrdering == true &&
                    mSelectedStore.extras.orderSettings.isOnlineOrderingEnabled == true) {
                    val intent = Intent(it, OrderActivity::class.java)
                    startActivity(intent)
                }
            }

        }
    }

    /**
     * Builds a fresh adapter on each stores emission from the current mStores and location.
     */
    private fun setupAdapter() {
        mAdapter = RVAccountStoresAdapter(
            mStores,
            { store ->
                if (store.latitude != 0.0 && store.longitude != 0.0) {
                    IntentUtils.openMaps(requireContext(), store.latitude, store.longitude)
                }
            },
            { store ->
                val phoneNumber = store.phoneNumber
                if (!phoneNumber.isNullOrEmpty()) {
                    IntentUtils.initiateCall(requireContext(), phoneNumber)
                }
            },
            { store ->
                mSelectedStore = store
                mViewModel.onStoreSelected(store)

                // Listing-only stores also go to an app page, in addition to the selection sent to
                // the view model.
                if (store.isListingOnly) {
                    findNavController().navigate(R.id.action_accountStoresFragment_to_appPageFragment)
                }
            }
        )
        // Passes the device position so the adapter can use it for each row.
        mAdapter?.setCurrentLatLong(currentLocation.latitude, currentLocation.longitude)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    private fun showMarkers(stores: List<Account>) {
        for (store in stores) {
            if (store.latitude != 0.0 && store.longitude != 0.0) {
                // The cast requires the marker drawable to be a bitmap resource; a vector drawable
                // would throw here.
                val bitmapDrawable: BitmapDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.marker) as BitmapDrawable
                val bitmap = bitmapDrawable.bitmap
                // Scales the icon to 40 by 40 pixels, not density-independent units, without
                // filtering.
                val smallMarker = Bitmap.createScaledBitmap(bitmap, 40, 40, false)
                val markerOptions = MarkerOptions()
                markerOptions.title(store.displayName)
                markerOptions.position(LatLng(store.latitude, store.longitude))
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                mMap?.addMarker(markerOptions)
            }
        }
    }

    companion object {
        private const val TAG = "LocationProvider"

        fun newInstance() = AccountStoresFragment()
    }

    override fun initListeners() {
        // Refresh asks for a new fetch and stops the swipe spinner at once; loading state is shown
        // by the isLoading observer instead.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            mViewModel.fetchStores()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setRefreshing(false)
        }

        requireView().findViewById<LinearLayout>(R.id.llMapVisibility).setOnClickListener {
            // Toggles the map block and keeps the button label describing the next action.
            if (requireView().findViewById<View>(R.id.llMapView).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.llMapView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Show Map"
            } else {
                requireView().findViewById<LinearLayout>(R.id.llMapView).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvMapButtonTitle).text = "Hide Map"
            }
        }
    }

    private fun showError() {
        requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    /**
     * Shows the list and hides the error text.
     */
    private fun hideError() {
        requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // Stops fresh location updates so the callback no longer runs after the view is gone.
        mLocationCallback?.let { mFusedLocationClient?.removeLocationUpdates(it) }
        super.onDestroyView()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap != null) {
            mMap = googleMap

            // Leaves the map without the my-location layer unless fine or coarse location
            // permission is held at this moment.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            mMap?.setMyLocationEnabled(true)
        }
    }

    /**
     * Lint is silenced because the shown caller runs this only after fine location permission is
     * granted.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation () {
        // Tries the cached fix first and falls back to live updates only when there is none.
        mFusedLocationClient?.lastLocation
            ?.addOnSuccessListener { location : Location? ->
                if (location != null) {
                    setCurrentLocation(Coordinate(latitude = location.latitude, longitude = location.longitude))
                    // The new fetch makes the stores observer re-sort by the new position.
                    mViewModel.fetchStores()
                    // Zoom level 12 centres the camera on the device; updates from the fallback
                    // path do not move the camera.
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude,location.longitude),12f))
                } else {
                    // No cached location yet, ask for fresh updates
                    val locationRequest =  LocationRequest.create().apply {
                        // Asks for updates about every 60000 ms (one minute), accepting them as
                        // often as every 2000 ms, at high accuracy.
                        interval = 60000
                        fastestInterval = 2000
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    }
                    // Removes any earlier callback so only one update stream is registered at a
                    // time.
                    mLocationCallback?.let { mFusedLocationClient?.removeLocationUpdates(it) }
                    // Callbacks run on the main looper, so they can safely touch the view model
                    // and fields.
                    mFusedLocationClient?.requestLocationUpdates(locationRequest, object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            // Each update stores the position and fetches stores again, re-sorting
                            // the list as the device moves.
                            locationResult.lastLocation?.let { update ->
                                setCurrentLocation(Coordinate(latitude = update.latitude, longitude = update.longitude))
                                mViewModel.fetchStores()
                            }
                        }
                    }.also { mLocationCallback = it }, Looper.getMainLooper())


                }
            }

    }
}
