package kd.fi.bcm.business.invest.function;

/**
 * An action on six values.
 */
@FunctionalInterface
public interface HexaConsumer<A, B, C, D, E, F> {

    void accept(A a, B b, C c, D d, E e, F f);
}
