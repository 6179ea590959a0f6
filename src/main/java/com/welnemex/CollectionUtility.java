/*
 * Static helpers for casting, positional access on sets, copying and combining collections. The
 * index-based set methods count positions in the set's iteration order, so their results depend on
 * that order staying stable between calls.
 */
package com.welnemex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CollectionUtility
{
    public static <T> T as(Class<T> expectedClass, Object obj)
    {
        // isInstance is false for null, so a null obj and an object of the wrong type both return
        // null instead of throwing.
        if (expectedClass.isInstance(obj))
            return expectedClass.cast(obj);
        return null;
    }

    public static int IndexOf(Set<? extends Object> set, Object searchvalue)
    {
        int n = 0;
        for (Object current : set)
        {
            if (current.equals(searchvalue))
                return n;
            ++n;
        }

        return -1;
    }

    /**
     * Returns the element stored in the set that equals the argument, which may be a different
     * instance than the one passed in.
     */
    public static <T> T GetElement(Set<T> set, T searchvalue)
    {

        for (T current : set)
        {
            if (current.equals(searchvalue))
                return current;
        }

        return null;
    }

    public static <T> T ElementAt(Set<T> set, int i)
    {
        int n = 0;
        for (T current : set)
        {
            // A negative or too-large index runs through the whole loop and returns null.
            if (n == i)
                return current;
            ++n;
        }

        return null;
    }

    public static <T> T RemoveAt(Set<T> set, int i)
    {
        int n = 0;
        Iterator<T> iter = set.iterator();
        while (iter.hasNext())
        {
            T current = iter.next();

            if (n == i)
            {
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the set mid-iteration.
                iter.remove();
                return current;
            }
            ++n;
        }

        return null;
    }

    public static double[] toArray(Collection<Double> collection)
    {
        double[] d = new double[collection.size()];

        int i = 0;
        for (double entity : collection)
        {
            d[i++] = entity;
        }

        return d;
    }

    public static <E, T extends Collection<E>> void Copy(T source, E[] dest)
    {
        int i = 0;
        for (E entity : source)
        {
            // dest needs at least source.size() slots or an ArrayIndexOutOfBoundsException is
            // thrown; extra slots are left untouched.
            dest[i++] = entity;
        }
    }

    public static <E, T extends Iterable<E>> List<E> Copy(T x)
    {
        List<E> copyOf = new LinkedList<E>();

        for (Iterator<E> it = x.iterator(); it.hasNext();)
        {
            E item = it.next();
            copyOf.add(item);
        }

        return copyOf;
    }

    public static <E> Collection<E> union(Collection<E> list1, Collection<E> list2)
    {
        Set<E> set = new HashSet<E>();

        set.addAll(list1);
        set.addAll(list2);

        // Duplicates collapse through the HashSet, so the result follows hash order, not input
        // order.
        return new ArrayList<E>(set);
    }

    public static <E> List<E> toList(E[] array)
    {
        List<E> elements = new ArrayList<E>();

        for (E element : array)
        {
            elements.add(element);
        }
        return elements;
    }

    /**
     * This overload is chosen at compile time when the second argument is typed as a Set; both
     * overloads keep list1's order and duplicates, e.g. [a, a, b] with {a} gives [a, a].
     */
    public static <E> Collection<E> intersection(Collection<E> list1, Set<E> list2)
    {
        List<E> list = new ArrayList<E>();

        for (E t : list1)
        {
            if (list2.contains(t))
            {
                list.add(t);
            }
        }

        return list;
    }

    public static <E> Collection<E> intersection(Collection<E> list1, Collection<E> list2)
    {
        List<E> list = new ArrayList<E>();

        for (E t : list1)
        {
            if (list2.contains(t))
            {
                list.add(t);
            }
        }

        return list;
    }
}
