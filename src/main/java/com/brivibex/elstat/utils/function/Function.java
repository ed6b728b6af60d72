package com.brivibex.elstat.utils.function;

/**
 * A function from T to R (java.util.function needs API 24).
 */
public interface Function<T, R> {
    R apply(T t);
}
