package kd.fi.bcm.business.invest.function;

/**
 * An action on three values.
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
