/*
 * Stand-in for the service framework's @ServiceImpl marker, which no registry serves: it marks an
 * implementation that the Application registers in services.SafeServiceManager.
 */
package com.ss.android.ugc.aweme.framework.services.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceImpl {}
