// Small working replacement for the LitePal ORM (org.litepal): column options of a model field;
// LitePal makes a unique column UNIQUE and stores defaultValue when the field is null on save.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean unique() default false;

    String defaultValue() default "";
}
