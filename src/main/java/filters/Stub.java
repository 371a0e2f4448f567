/*
 * Declares an empty public class in the filters package, with no fields or methods.
 */
package filters;

public class Stub {
}
