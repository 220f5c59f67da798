package app.previewer.util

typealias SuffixList = org.apache.http.conn.util.PublicSuffixList
typealias DomainType = org.apache.http.conn.util.DomainType
