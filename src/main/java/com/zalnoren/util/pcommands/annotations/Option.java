package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command parameter that is given on the command line as "-name [value]".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Option {

    /**
     * Typed with a leading dash: a name "v" is given as "-v 30".
     */
    String name();

    /** The value used when the option is absent, converted like a value given on the command line. */
    String def();

    String description();
}
