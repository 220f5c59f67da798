// Stands in for Apache HttpClient's RequestConfig under its obfuscated name (its constructor is not public).
package p6

import java.net.InetAddress
import org.apache.http.HttpHost

data class a_2(
    @JvmField val a: Boolean, // expect-continue
    @JvmField val b: HttpHost?, // proxy
    @JvmField val c: InetAddress?, // local address
    @JvmField val d: Boolean, // stale connection check
    @JvmField val e: String?, // cookie spec
    @JvmField val f: Boolean, // redirects
    @JvmField val n: Boolean, // relative redirects allowed
    @JvmField val o: Boolean, // circular redirects allowed
    @JvmField val p: Int, // max redirects
    @JvmField val q: Boolean, // authentication
    @JvmField val r: Collection<String>?, // target auth schemes
    @JvmField val s: Collection<String>?, // proxy auth schemes
    @JvmField val t: Int, // connection request timeout
    @JvmField val u: Int, // connect timeout
    @JvmField val v: Int, // socket timeout
)
