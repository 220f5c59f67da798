// Stands in for the Maps SDK's ICameraUpdateFactoryDelegate proxy.
package l2

import android.os.IBinder
import com.google.android.gms.internal.maps.zza

class CameraFactoryDelegate(remote: IBinder) : zza(remote, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate")
