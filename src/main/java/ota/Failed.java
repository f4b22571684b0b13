/*
 * Holds a failure reason and a retryable flag as one state value; equality and hashing cover both
 * fields, so two failures with the same reason but different flags are different states.
 */
package ota;

import state.State;

/** Apply hit an error. [reason] is a short stable string like "apply_error:N". */
public final class Failed extends State {

   public final String reason;
   public final boolean retryable;

   public Failed(String reason, boolean retryable) {
      this.reason = reason;
      this.retryable = retryable;
   }

   @Override
   public String toString() {
      return "Failed(reason=" + this.reason + ", retryable=" + this.retryable + ")";
   }

   @Override
   public int hashCode() {
      int result = this.reason.hashCode();
      // 1231 and 1237 are the values Boolean.hashCode gives for true and false, folded into the
      // reason's hash by the usual multiply-by-31 step.
      return result * 31 + (this.retryable ? 1231 : 1237);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Failed)) {
         return false;
      } else {
         Failed other = (Failed) obj;
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.reason, other.reason)) {
            return false;
         } else {
            return this.retryable == other.retryable;
         }
      }
   }
}
