/*
 * Describes a running process by its name and by whether it is the main process.
 */
package processes

class RunningProcessInfo(pid: Int, importance: Int, val processName: String?, val isMainProcess: Boolean)
