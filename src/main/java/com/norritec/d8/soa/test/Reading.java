/*
 * Readings are XML-serializable and share one random generator for their values.
 */
package com.norritec.d8.soa.test;

import java.util.Random;

public interface Reading extends XMLSerializable {
    public static final Random RANDOM = new Random();

}
