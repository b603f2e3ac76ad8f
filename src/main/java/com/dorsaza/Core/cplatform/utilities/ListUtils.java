package com.dorsaza.core.cplatform.utilities;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ListUtils {
    /**
     * 差集: the items of first that second does not contain, in first's order.
     */
    public static String[] getDifferenceSet(String[] first, String[] second) {
        List<String> other = Arrays.asList(second);
        return Arrays.stream(first).filter(p -> !other.contains(p)).toArray(String[]::new);
    }

    public static <T> List<T> getDifferenceSet(List<T> first, List<T> second) {
        return first.stream().filter(p -> !second.contains(p)).collect(Collectors.toList());
    }
}
