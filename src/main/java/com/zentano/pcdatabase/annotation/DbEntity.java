package com.zentano.pcdatabase.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**************************************************************
 * 数据库表标记注解
 **************************************************************/
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbEntity {

    /**
     * 当前数据库表对象的名称
     */
    String tableName() default "";

    /**
     * 表添加的版本
     */
    int addedVersion() default 1;


}
