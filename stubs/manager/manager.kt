// Stands in for Glide's RequestManagerFactory, Lifecycle and RequestManagerTreeNode.
package manager

import android.content.Context

interface LifecycleSource

interface TreeNode

interface RequestsFactory {
    fun createGlideRequests(glide: com.bumptech.glide.b_2, lifecycle: LifecycleSource?, treeNode: TreeNode?, context: Context?): com.bumptech.glide.l_2
}
