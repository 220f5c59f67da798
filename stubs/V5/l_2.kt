// Stands in for OkHttp's cookie date patterns under their obfuscated name.
package V5

import java.util.regex.Pattern

object l_2 {
    @JvmField val j: Pattern = Pattern.compile("(\\d{2,4})[^\\d]*")
    @JvmField val k: Pattern = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec).*")
    @JvmField val l: Pattern = Pattern.compile("(\\d{1,2})[^\\d]*")
    @JvmField val m: Pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[^\\d]*")
}
