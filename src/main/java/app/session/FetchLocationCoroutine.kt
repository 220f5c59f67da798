package app.session

import storage.ResultCallback
import network.NetworkUtils
import device.DeviceInfo
import outcome.Failure

///  IF THE INTERSTITIAL AD HAS LOADED
///
///  Fetch the device location
fun LoginFragment.fetchLocation() {

	// A null session counts as not loaded, so nothing is fetched.
	val isSessionLoaded = session?.loaded == true

	if (isSessionLoaded) {

		val context = this.context

		if (context != null && NetworkUtils.hasLocationPermission(context) && DeviceInfo.isLocationEnabled(this.requireContext())) {

			// Success passes through CallbackHandler variant 1, which stores lastLocation before
			// LocationCallback(0) logs it.
			this.locationClient?.lastLocation?.addOnSuccessListener(
				CallbackHandler(
					captured = LocationCallback(0),
					variant  = 1
				)
			)?.addOnFailureListener(
				LocationCallback(3)
			)
		}
		else {

			this.context

			///  Handle the error
			val fatalError = Error("Device location is unsupported in this application")

			// Missing permission or disabled location ends here as a Failure passed to
			// ResultCallback variant 2.
			ResultCallback(2, LocationFallback(), LocationCallback(1)).invoke(Failure(fatalError))
		}
	}
}
