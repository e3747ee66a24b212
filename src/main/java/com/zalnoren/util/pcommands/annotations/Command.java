package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of an AnnotatedCommands group as a command named after the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    /**
     * This is only the help text. The command's main name always comes from the method name, and
     * aliases only add names.
     */
    String description();

    /** Further names of the command. */
    String[] aliases() default {};
}
