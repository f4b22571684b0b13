/*
 * Wraps one Kotlin function so it serves as both an Rx Function, which returns the function's
 * result, and an Rx Consumer.
 */
package app.rx;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import kotlin.jvm.functions.Function1;

/** Hands an Rx callback to a Kotlin function; kind names the call site. */
public final class FunctionAdapter implements Function<Object, Object>, Consumer<Object> {
    public final int kind;
    public final Function1<Object, Object> target;

    @SuppressWarnings("unchecked")
    public FunctionAdapter(int kind, Function1 target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object apply(Object value) {
        return target.invoke(value);
    }

    @Override
    public void accept(Object value) {
        // Same call as apply, but the function's result is discarded.
        target.invoke(value);
    }
}
