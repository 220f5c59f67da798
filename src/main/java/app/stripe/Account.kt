package app.stripe

import kotlinx.serialization.Serializable

// The Stripe connected account a payment intent was made on.
@Serializable
data class Account(val id: String? = null)
