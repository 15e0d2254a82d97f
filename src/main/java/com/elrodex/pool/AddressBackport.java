/*
 * Declares an empty final class with no members or behavior.
 */
package com.elrodex.pool;

public final class AddressBackport {

}
