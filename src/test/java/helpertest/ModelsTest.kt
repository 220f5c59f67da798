package helpertest

import app.previewer.utils.PreviewerUtils.Companion.getJsonParser
import app.stripe.*
import com.tormenix.previewer.model.json.Animation
import kotlinx.serialization.KSerializer
import org.junit.Assert.assertEquals
import org.junit.Test

fun <T> roundTrip(s: KSerializer<T>, text: String, expected: T) = getJsonParser().run { assertEquals(expected, a(s, text)); assertEquals(expected, a(s, b(s, expected))) }

class StripePaymentIntentResponseTest {
    @Test fun json() = roundTrip(StripePaymentIntentResponse.serializer(), """{"intent":"pi","secret":"s","status":"ok","account":{"id":"a"},"x":1}""",
        StripePaymentIntentResponse("pi", "s", "ok", Account("a")))
}

class AnimationTest {
    @Test fun json() = roundTrip(Animation.serializer(), """{"type":"fade","strength":null}""", Animation("fade", null))
}
