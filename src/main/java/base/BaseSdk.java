/*
 * Declares an empty abstract class that holds no state or behaviour.
 */
package base;

public abstract class BaseSdk {
}
