/*
 * Holds the version that the update engine staged; states with equal version strings are equal and
 * hash alike.
 */
package ota;

import state.State;

/** Package applied by the update engine. */
public final class Staged extends State {

   public final String version;

   public Staged(String version) {
      this.version = version;
   }

   @Override
   public String toString() {
      return "Staged(version=" + this.version + ")";
   }

   @Override
   public int hashCode() {
      return this.version.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Staged)) {
         return false;
      } else {
         Staged other = (Staged) obj;
         // Intrinsics.areEqual handles null, so two null versions count as equal.
         return kotlin.jvm.internal.Intrinsics.areEqual(this.version, other.version);
      }
   }
}
