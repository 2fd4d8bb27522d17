package com.draviza.sdk.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associates a method with events by id, see {@link #event()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {

  /**
   * One method may list several ids. Runtime retention keeps the annotation readable through
   * reflection.
   */
  int[] event();

}
