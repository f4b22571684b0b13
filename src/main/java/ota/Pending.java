/*
 * A single shared state instance that has no fields.
 */
package ota;

import state.State;

public final class Pending extends State {

   public static final Pending INSTANCE = new Pending();
}
