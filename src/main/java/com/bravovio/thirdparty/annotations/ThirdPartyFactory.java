package com.bravovio.thirdparty.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a vendor's static factory method (Activity host, int type), which
 * ThirdPartyManager.loadVendors finds and calls by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThirdPartyFactory {
}
