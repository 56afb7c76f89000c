/*
 * A single-method mapping from S to T, usable as a lambda.
 */
package shortcut;

@FunctionalInterface
public interface Converter<S, T> {

    T apply(S source);

}
