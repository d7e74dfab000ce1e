package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model-transfer component with the main entity whose records it exports and imports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferComponent {

    String entityNumber();

    /** Exported only when the transfer names its entity (or names none). */
    boolean isOptional() default false;

    /** Exported only when the transfer takes the cube data along. */
    boolean isOnlyForData() default false;
}
