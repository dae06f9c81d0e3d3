package com.zentano.pcdatabase.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**************************************************************
 * 数据库字段标记注解
 **************************************************************/
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbFiled {

    /**
     * 当前数据库表对象的字段名称
     */
    String dbColumnName() default "";

    /**
     * Db 字段添加的版本
     */
    int addedVersion() default 1;

    /**
     * 当前字段是否是唯一
     */
    boolean isUnique() default false;
}
