// Stand-in for br.com.zbra.androidlinq.Linq (android-linq, not served): lazy streams over a collection with
// the operations the project calls (where, firstOrNull, toList, orderBy, distinct).
package br.com.zbra.androidlinq;

import java.util.Collections;

public final class Linq {
    private Linq() {
    }

    /** A null source is treated as an empty one. */
    public static <T> Stream<T> stream(Iterable<T> source) {
        return new Stream<>(source == null ? Collections.<T>emptyList() : source);
    }
}
