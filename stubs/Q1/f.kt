// Stands in for the Maps SDK's IGoogleMapDelegate proxy under its obfuscated name.
package Q1

import android.os.IBinder
import com.google.android.gms.internal.maps.zza

class f(remote: IBinder) : zza(remote, "com.google.android.gms.maps.internal.IGoogleMapDelegate")
