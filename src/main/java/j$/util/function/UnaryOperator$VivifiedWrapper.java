/*
 * Adapts a java.util.function.UnaryOperator to the j$ UnaryOperator interface by holding it in
 * field a and forwarding each call to it. Instances come only from convert, since the constructor
 * is private; andThen and compose pass their argument through p_2.a and rewrap the combined result
 * with Function$VivifiedWrapper.convert.
 */
package j$.util.function;

public final class UnaryOperator$VivifiedWrapper implements UnaryOperator {
    public final java.util.function.UnaryOperator a;

    private UnaryOperator$VivifiedWrapper(java.util.function.UnaryOperator delegate) {
        this.a = delegate;
    }

    public static UnaryOperator convert(java.util.function.UnaryOperator obj) {
        // A null operator converts to null rather than to a wrapper around null.
        if (obj == null) {
            return null;
        }
        // Unwrap an operator that already wraps a j$ operator instead of wrapping it twice
        return obj instanceof Z_2 ? ((Z_2) obj).a : new UnaryOperator$VivifiedWrapper(obj);
    }

    @Override
    public final Function andThen(Function function) {
        return Function$VivifiedWrapper.convert(this.a.andThen(p_2.a(function)));
    }

    @Override
    public final Object apply(Object obj) {
        return this.a.apply(obj);
    }

    @Override
    public final Function compose(Function function) {
        return Function$VivifiedWrapper.convert(this.a.compose(p_2.a(function)));
    }

    @Override
    public final boolean equals(Object obj) {
        // Another wrapper is compared by its delegate, so two wrappers around equal operators are
        // equal, which matches the delegate-based hashCode below.
        return this.a.equals(obj instanceof UnaryOperator$VivifiedWrapper ? ((UnaryOperator$VivifiedWrapper) obj).a : obj);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }
}
