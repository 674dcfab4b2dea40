package com.soldelin.sdm.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a subscriber of SDM events
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SDMSubscribe {

    /**
     * type handled by the annotated method
     *
     * @return type handled by the annotated method
     */
    Class<?> type() default Object.class;

}
