// Stands in for the Maps SDK's RuntimeRemoteException under its obfuscated name.
package E3

import android.os.RemoteException

class s_2(cause: RemoteException) : RuntimeException(cause)
