package com.baidu.dueros.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose names must survive shrinking (Gson beans).
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface NotProguard {
}
