package com.brivibex.elstat.utils;

import com.brivibex.elstat.utils.function.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small list helpers.
 */
public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /** The bytes as a list that can grow. */
    public static List<Byte> convertByteArrayToList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /** Splits list into consecutive parts of size items; the last part may be shorter. */
    public static <T> List<List<T>> partition(int size, List<T> list) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }

    /** The items for which predicate gives true, in order. */
    public static <T> Collection<T> filter(Collection<T> items, Function<T, Boolean> predicate) {
        List<T> kept = new ArrayList<>();
        for (T item : items) {
            if (Boolean.TRUE.equals(predicate.apply(item))) {
                kept.add(item);
            }
        }
        return kept;
    }

    /** The first item, or null if there is none. */
    public static <T> T firstOrNull(Collection<T> items) {
        return items == null || items.isEmpty() ? null : items.iterator().next();
    }

    /** The bytes of boxed. */
    public static byte[] toPrimitives(Byte[] boxed) {
        byte[] bytes = new byte[boxed.length];
        for (int i = 0; i < boxed.length; i++) {
            bytes[i] = boxed[i];
        }
        return bytes;
    }
}
