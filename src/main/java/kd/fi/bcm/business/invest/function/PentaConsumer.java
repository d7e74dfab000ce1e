package kd.fi.bcm.business.invest.function;

/**
 * An action on five values.
 */
@FunctionalInterface
public interface PentaConsumer<A, B, C, D, E> {

    void accept(A a, B b, C c, D d, E e);
}
