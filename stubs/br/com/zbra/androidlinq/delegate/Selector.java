// Stand-in for br.com.zbra.androidlinq.delegate.Selector (android-linq, not served): the key the callers pass to orderBy().
package br.com.zbra.androidlinq.delegate;

public interface Selector<T, R> {
    R select(T element);
}
