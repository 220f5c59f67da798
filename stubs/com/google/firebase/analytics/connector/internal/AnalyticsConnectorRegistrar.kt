// Stands in for Firebase Analytics' connector registrar: no analytics connector is served here.
package com.google.firebase.analytics.connector.internal

object AnalyticsConnectorRegistrar {
    @JvmStatic
    fun `_lambda$getComponents$0`(container: components.Container): Any? = null
}
