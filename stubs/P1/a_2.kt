// Stands in for the Maps SDK's CameraUpdate under its obfuscated name.
package P1

import android.os.IInterface

class a_2(@JvmField val a: IInterface?, variant: Int)
