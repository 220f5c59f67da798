/*
 * Serializable response carrying a Stripe payment intent, its secret, status and account.
 */
package app.stripe

import kotlinx.serialization.Serializable

@Serializable
data class StripePaymentIntentResponse(
    val intent: String?,
    val secret: String?,
    val status: String?,
    val account: Account?
)
