// Stands in for Glide's Glide (b_2) and RequestManager (l_2) under their obfuscated names.
package com.bumptech.glide

import android.content.Context
import manager.LifecycleSource
import manager.TreeNode

class b_2

open class l_2(
    @JvmField val glide: b_2,
    @JvmField val lifecycle: LifecycleSource?,
    @JvmField val treeNode: TreeNode?,
    @JvmField val context: Context?,
)
