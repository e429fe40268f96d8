/*
 * Builds set-like combinations of two raw lists as new ArrayLists, leaving both inputs unchanged;
 * symmetricDifference is built from difference and concatenate.
 */
package app.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * list utilities.
 */
public class ListUtils {
    /**
     * Order and duplicates follow list2: list1 [a], list2 [a, a] gives [a, a].
     */
    public static List intersection(List list1, List list2) {
        List result = new ArrayList();

        for (Iterator i = list2.iterator(); i.hasNext();) {
            Object element = i.next();

            if (list1.contains(element)) {
                result.add(element);
            }
        }

        return result;
    }

    public static List difference(List list1, List list2) {
        List result = new ArrayList(list1);

        for (Iterator i = list2.iterator(); i.hasNext();) {
            Object element = i.next();
            // remove(Object) drops only the first equal element, so [a, a] minus [a] gives [a].
            result.remove(element);
        }

        return result;
    }

    public static List symmetricDifference(List list1, List list2) {
        return concatenate(difference(list1, list2),
                           difference(list2, list1));
    }

    public static List concatenate(List list1, List list2) {
        List result = new ArrayList(list1);
        result.addAll(list2);
        return result;
    }
}
