// Stands in for the RevenueCat SDK types the app reads; nothing here grants access (billing answers unpaid).
package com.revenuecat.purchases

class Package(identifier: String)

class Offering(val availablePackages: List<Package>)

class Offerings(val current: Offering?)

class PurchasesError(val message: String, val underlyingErrorMessage: String?)

object PurchasesKt {
    // The SDK's default error callback: does nothing.
    @JvmStatic fun a(error: PurchasesError): Any? = Unit
}
