// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: the column annotation.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ForeignKeyAction {
        SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION
    }

    /** The column name; empty means the field's name. */
    String name() default "";

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
