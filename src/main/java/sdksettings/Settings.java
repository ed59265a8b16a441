/*
 * Declares an empty public class with no state or behaviour.
 */
package sdksettings;

public class Settings {
}
