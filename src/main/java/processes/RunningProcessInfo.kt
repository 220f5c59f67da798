package processes

data class RunningProcessInfo(val pid: Int, val importance: Int, val processName: String?, val isMainProcess: Boolean)
