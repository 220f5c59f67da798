// Stands in for Apache HttpCore's HttpHost and Consts under their obfuscated names.
package m6

import java.nio.charset.Charset

typealias g_2 = org.apache.http.HttpHost

object b_2 {
    @JvmField
    val a: Charset = Charsets.UTF_8
}
