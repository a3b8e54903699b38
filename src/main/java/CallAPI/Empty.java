/*
 * Declares an empty public class that has no fields, methods or constructors.
 */
package CallAPI;

public class Empty {}
