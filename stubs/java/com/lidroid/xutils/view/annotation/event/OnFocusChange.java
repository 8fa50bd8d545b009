/*
 * Stand-in for xUtils 2's @OnFocusChange (com.lidroid.xutils): ViewUtils.inject binds the annotated method
 * to the views of the given ids through View.setOnFocusChangeListener, handler (View, boolean).
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnFocusChange {
    int[] value();
}
