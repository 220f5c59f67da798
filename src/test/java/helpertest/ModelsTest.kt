/*
 * JSON round-trip tests for two models using the app's shared parser.
 */
package helpertest

import app.stripe.*
import com.tormenix.previewer.model.json.Animation
import org.junit.Test

/**
 * Decodes the text, then encodes expected and decodes it again; both must equal expected, so the
 * extra key x is ignored and encoding and decoding agree.
 */
fun <T> roundTrip(s: kotlinx.serialization.KSerializer<T>, text: String, expected: T) = app.previewer.utils.PreviewerUtils.getJsonParser().run { listOf(decodeFromString(s, text), decodeFromString(s, encodeToString(s, expected))) eq listOf(expected, expected) }

class StripePaymentIntentResponseTest {
  @Test fun json() = roundTrip(StripePaymentIntentResponse.serializer(), """{"intent":"pi","secret":"s","status":"ok","account":{"id":"a"},"x":1}""", StripePaymentIntentResponse("pi", "s", "ok", Account("a")))
}

class AnimationTest {
  @Test fun json() = roundTrip(Animation.serializer(), """{"type":"fade","strength":null}""", Animation("fade", null))
}
