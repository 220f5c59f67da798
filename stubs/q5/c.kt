// Stands in for kotlin.reflect's KClass under its obfuscated name.
package q5

interface c
