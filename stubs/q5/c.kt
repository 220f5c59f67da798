// Stands in for kotlin.reflect's KClass under its obfuscated name; a kotlin.* type, so Robolectric's sandbox shares it.
package q5

typealias c = kotlin.jvm.internal.ClassBasedDeclarationContainer
