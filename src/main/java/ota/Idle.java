package ota;

import state.State;

/** Nothing in flight. */
public final class Idle extends State {

   /**
    * Stateless singleton with identity equality, so compare against INSTANCE.
    */
   public static final Idle INSTANCE = new Idle();
}
