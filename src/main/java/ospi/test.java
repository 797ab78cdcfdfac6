package ospi;

/**
 * Empty class; it declares no fields, methods or constructors.
 */
public class test {
}
