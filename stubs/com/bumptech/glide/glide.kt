// Stands in for Glide's Glide (b_2) and RequestManager (l_2) under their obfuscated names.
package com.bumptech.glide

class b_2

open class l_2
