/*
 * Builds a composite key by joining the non-null parts with a separator through String.valueOf; no
 * parts, or only nulls, give an empty string.
 */
package com.obdavex.common.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class KeyUtil {
    /**
     * Joins the parts that are not null: ("_", "a", null, 3) gives "a_3".
     */
    public static String constructKey(String separator, Object... parts) {
        return Arrays.stream(parts).filter(Objects::nonNull).map(String::valueOf)
                .collect(Collectors.joining(separator));
    }
}
