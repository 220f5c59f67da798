// Stands in for kotlinx-serialization's String and map serializers under their obfuscated names.
package I5

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class D_2(keys: KSerializer<String>) : KSerializer<Map<String, String?>> by MapSerializer(keys, keys.nullable)

object a0_2 {
    @JvmField
    val a: KSerializer<String> = String.serializer()
}
