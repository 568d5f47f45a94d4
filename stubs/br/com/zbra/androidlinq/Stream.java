// Stand-in for br.com.zbra.androidlinq.Stream (android-linq, not served): a lazy query; each operation runs
// when the result is read (toList, firstOrNull), once per element.
package br.com.zbra.androidlinq;

import br.com.zbra.androidlinq.delegate.Predicate;
import br.com.zbra.androidlinq.delegate.Selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

public class Stream<T> {
    private final Iterable<T> source;

    Stream(Iterable<T> source) {
        this.source = source;
    }

    public Stream<T> where(Predicate<T> predicate) {
        return new Stream<>(() -> new Iterator<T>() {
            private final Iterator<T> it = source.iterator();
            private T next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                while (!ready && it.hasNext()) {
                    T element = it.next();
                    if (predicate.apply(element)) {
                        next = element;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                ready = false;
                return next;
            }
        });
    }

    /** Stable ascending order by the selected key. */
    public <R extends Comparable<R>> Stream<T> orderBy(Selector<T, R> selector) {
        return new Stream<>(() -> {
            List<T> list = toList();
            list.sort(Comparator.comparing(selector::select));
            return list.iterator();
        });
    }

    /** Keeps the first of equal elements (equals/hashCode), in order; null counts as one element. */
    public Stream<T> distinct() {
        return new Stream<>(() -> new LinkedHashSet<>(toList()).iterator());
    }

    public T firstOrNull() {
        Iterator<T> it = source.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** A new mutable list in source order. */
    public List<T> toList() {
        List<T> list = new ArrayList<>();
        for (T element : source) list.add(element);
        return list;
    }
}
