package outcome

// A failed result, handed to a ResultCallback.
class Failure(@JvmField val exception: Throwable)
