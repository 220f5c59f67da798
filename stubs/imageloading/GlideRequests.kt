// Stands in for Glide's generated GlideRequests.
package imageloading

import android.content.Context
import com.bumptech.glide.b_2
import com.bumptech.glide.l_2
import manager.LifecycleSource
import manager.TreeNode

class GlideRequests(glide: b_2, lifecycle: LifecycleSource?, treeNode: TreeNode?, context: Context?) : l_2()
