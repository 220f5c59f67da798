/*
 * Pairs a completion result with the callback to run on cancellation, using value equality over
 * both fields. hashCode is onCancellation's hash plus 31 times the result's hash, where a null
 * result counts as 0; hashes 5 and 2 give 5 + 62 = 67.
 */
package app.coroutines

class CompletedWithCancellation(
   @JvmField val onCancellation: Function1<Throwable, Unit>,
   @JvmField val result: Any?
) {

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      }
      if (other !is CompletedWithCancellation) {
         return false
      }
      if (result != other.result) {
         return false
      }
      if (onCancellation != other.onCancellation) {
         return false
      }
      return true
   }

   override fun hashCode(): Int {
      val resultHash = (result?.hashCode() ?: 0) * 31
      return onCancellation.hashCode() + resultHash
   }

   override fun toString(): String {
      return "CompletedWithCancellation(result=" + result + ", onCancellation=" + onCancellation + ")"
   }
}
