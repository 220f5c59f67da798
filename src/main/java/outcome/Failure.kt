package outcome

// A failed result, handed to a ResultCallback.
class Failure(val exception: Throwable)
