// Stand-in for br.com.zbra.androidlinq.delegate.Predicate (android-linq, not served): the filter the callers pass to where().
package br.com.zbra.androidlinq.delegate;

public interface Predicate<T> {
    boolean apply(T element);
}
