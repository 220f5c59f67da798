// Stand-in for the datatransport runtime's work scheduler, built from context, event store and config.
package scheduling

import android.content.Context
import store.Session

interface Settings

class ComponentFactory(@JvmField val context: Context, @JvmField val session: Session, @JvmField val settings: Settings)
