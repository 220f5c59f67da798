package holders

typealias JsonHolder = org.apache.http.conn.util.PublicSuffixMatcher
