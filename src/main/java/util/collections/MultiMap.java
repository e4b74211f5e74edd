/*
 * Keeps many values under each key. A TreeMap maps each key to a branch, and each branch is a
 * sorted map from a value's sort key to the value, so the values under one key stay ordered by
 * their sort keys. put creates a branch on demand, by reflection on the configured branch class,
 * and files the value under KeyExtractor.getSortKey; a value with an equal sort key replaces the
 * old one. The value-removal methods delete a branch as soon as it becomes empty, and the three
 * look-ahead iterators rely on that: they walk the keys in order and each branch's values in
 * order, and the first empty branch they meet ends the walk. Those iterators cover the whole map,
 * an inclusive range of keys, or an inclusive range of (key, sort key) pairs, and they compare
 * with the stored comparators or fall back to Comparable.
 */
package util.collections;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import util.PubliclyCloneable;
import util.jAdv.JAdv;

/**
 * Сортированная карта, хранящая для каждого ключа ветку значений,
 * упорядоченных по их ключам сортировки.
 */
public class MultiMap<K, V> implements Serializable, PubliclyCloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Class that put instantiates for every new branch; it defaults to TreeMap, and when a value
	 * comparator is set it must offer a public constructor taking a Comparator, because put finds
	 * that constructor with getConstructor.
	 */
	private Class<? extends SortedMap<Object, V>> branchMapClass = null;

    /**
     * Branch key to branch, where each branch maps a sort key to the value stored under it;
     * branches are added only by put and are deleted by the removal methods.
     */
    private SortedMap<K, SortedMap<Object, V>> map = null;

    /**
     * Comparator on sort keys, handed to each new branch's constructor and also used by
     * compareValues and by values(SORT_BY_VALUES); null means branches use natural ordering, so
     * sort keys must then be Comparable.
     */
    private Comparator<?> valueComparator = null;

    /**
     * Orders the keys of map and drives compareKeys; null means keys are compared as Comparable,
     * and a key that is not Comparable then causes a ClassCastException.
     */
    private Comparator<? super K> keyComparator = null;

    public MultiMap()
    {
        super();

        // With no comparators, put builds every branch through TreeMap's no-argument constructor.
        branchMapClass = JAdv.fakeCast(TreeMap.class);
        map = new TreeMap<K, SortedMap<Object, V>>();
    }

    public MultiMap(Class<? extends SortedMap<Object, V>> lbranchMapClass)
            throws InstantiationException
    {
        super();

        // A throwaway instance is built once, so a class without a usable no-argument constructor
        // is rejected here rather than at the first put.
        try
        {
            SortedMap<Object, V> lstm = lbranchMapClass.newInstance();
        }
        catch (IllegalAccessException le)
        {
            // IllegalAccessException is rewrapped so that only InstantiationException leaves the
            // constructor; an InstantiationException raised by newInstance itself passes through
            // unchanged.
            throw new InstantiationException(
                    "Конструктор ветки недоступен. " + le.getMessage());
        }

        branchMapClass = lbranchMapClass;
        map = new TreeMap<K, SortedMap<Object, V>>();
    }

    /**
     * Sets the branch class, the key order and the sort-key order together; clone also uses it to
     * rebuild a copy with the same settings.
     */
    public MultiMap(
            Class<? extends SortedMap<Object, V>> lbranchMapClass,
            Comparator<? super K> lkeyComparator,
            Comparator<?> lvalueComparator)
            throws InstantiationException
    {
        super();

        if (lbranchMapClass != null)
        {
            try
            {
                // Only a public constructor taking a Comparator is accepted, because put calls it
                // whenever a value comparator is set; building one instance here turns a missing
                // or failing constructor into InstantiationException at once. put uses the
                // no-argument constructor when the value comparator is null, so a class passed
                // with a null comparator needs that constructor as well.
                Constructor<? extends SortedMap<Object, V>> lc =
                        lbranchMapClass.getConstructor(new Class[]{
                                Comparator.class });
                // для "проверки" работоспособности
                SortedMap<Object, V> lstm = lc.newInstance(
                        new Object[]{ lvalueComparator });
            }
            catch (NoSuchMethodException le)
            {
                // Each reflection failure becomes InstantiationException with the reflection
                // message appended, so this constructor declares a single checked exception.
                throw new InstantiationException(
                        "Класс ветки не имеет конструктора, принимающего "
                                + "\"Comparator\". " + le.getMessage());
            }
            catch (IllegalAccessException le)
            {
                throw new InstantiationException(
                        "Конструктор ветки недоступен. " + le.getMessage());
            }
            catch (InvocationTargetException le)
            {
                throw new InstantiationException(
                        "Ошибка при вызове конструктора класса ветки. "
                        + le.getMessage());
            }

            branchMapClass = lbranchMapClass;
        }
        else
        {
            // A null branch class falls back to TreeMap, which offers both constructors that put
            // may call.
            branchMapClass = JAdv.fakeCast(TreeMap.class);
        }

        keyComparator = lkeyComparator;
        valueComparator = lvalueComparator;

        // TreeMap(Comparator) is used only for a non-null comparator; otherwise keys fall back to
        // natural ordering.
        if (keyComparator != null)
        {
            map = new TreeMap<K, SortedMap<Object, V>>(keyComparator);
        }
        else
        {
            map = new TreeMap<K, SortedMap<Object, V>>();
                // предполагается, что key имплементируют Comparable
        }
    }

    /**
     * Behaves like the reflective constructor with a null branch class but runs no check, since
     * TreeMap branches accept the value comparator and no InstantiationException can arise.
     */
    public MultiMap(
            Comparator<? super K> lkeyComparator,
            Comparator<?> lvalueComparator)
    {
        keyComparator = lkeyComparator;
        valueComparator = lvalueComparator;

        branchMapClass = JAdv.fakeCast(TreeMap.class);

        if (keyComparator != null)
        {
            map = new TreeMap<K, SortedMap<Object, V>>(keyComparator);
        }
        else
        {
            map = new TreeMap<K, SortedMap<Object, V>>();
        }
    }

    /**
     * Uses keyComparator when set, otherwise the first key's compareTo; the iterators rely on this
     * matching the order of map, which holds because map is built from the same keyComparator.
     */
    private int compareKeys(K lkey1, K lkey2)
    {
        return keyComparator != null ?
            keyComparator.compare(lkey1, lkey2) :
            ((Comparable<K>) lkey1).compareTo(lkey2);
    }

    /**
     * Compares two sort keys the way a TreeMap branch orders them, by valueComparator or by the
     * first argument's natural order; SubMapIterator uses it to stop at toValue.
     */
    private int compareValues(Object lval1, Object lval2)
    {
        return valueComparator != null ?
                ((Comparator<Object>) valueComparator).compare(lval1, lval2) :
                ((Comparable<Object>) lval1).compareTo(lval2);
    }

    /**
     * Reads every branch in key order and each branch in sort-key order, and can also report which
     * branch key its next value comes from.
     */
    public Iterator<V> iterator()
    {
        return new WholeMapIterator();
    }

    /**
     * Yields every value whose branch key lies between the two keys, both ends inclusive; with
     * branches 1, 2 and 3, iterator(1, 2) returns all of branch 1 and then all of branch 2.
     */
    public Iterator<V> iterator(
            final K lfromKey,
            final K ltoKey)
    {
        return new ByKeyMapIterator(lfromKey, ltoKey);
    }

    /**
     * Both bounds are inclusive and compare sort keys, so the from and to values go through
     * KeyExtractor.getSortKey; an absent from key starts at the next larger key, whose branch is
     * read whole. The argument order differs from SubMapIterator's constructor, which takes both
     * keys first.
     */
    public Iterator<V> iterator(
            final K lfromKey,
            final V lfromValue,
            final K ltoKey,
            final V ltoValue)
    {
        return new SubMapIterator(lfromKey, ltoKey, lfromValue, ltoValue);
    }

    /**
     * Smallest branch key; TreeMap.firstKey throws NoSuchElementException when the multimap is
     * empty.
     */
    public K firstKey()
    {
        return map.firstKey();
    }

    /**
     * Returns the smallest sort key of the first branch, not a value, or null when nothing is
     * stored; with firstKey it forms the lower bound that makes the four-argument iterator start
     * at the very first value.
     */
    public Object firstValueKey()
    {
        Object result = null;

        if (!map.isEmpty())
        {
            SortedMap<Object, V> lvalues = map.get(map.firstKey());
            if (lvalues != null)
            {
                result = lvalues.firstKey();
            }
        }

        return result;
    }

    /**
     * Smallest sort key in the given branch, or null for a null key or a missing branch; it equals
     * the value itself only when the value is not Sortable.
     */
    public Object firstValueKey(K lkey)
    {
        Object result = null;

        if (lkey != null && !map.isEmpty())
        {
            SortedMap<Object, V> lvalues = map.get(lkey);
            if (lvalues != null)
            {
                result = lvalues.firstKey();
            }
        }

        return result;
    }

    /**
     * Largest branch key; like firstKey, it throws NoSuchElementException on an empty multimap.
     */
    public K lastKey()
    {
        return map.lastKey();
    }

    /**
     * Largest sort key of the last branch, or null when nothing is stored; with lastKey it forms
     * the upper bound that makes the four-argument iterator reach the very last value.
     */
    public Object lastValueKey()
    {
        Object result = null;

        if (!map.isEmpty())
        {
            SortedMap<Object, V> lvalues = map.get(map.lastKey());
            if (lvalues != null)
            {
                result = lvalues.lastKey();
            }
        }

        return result;
    }

    /**
     * Largest sort key of the given branch, or null when the key is null or has no branch.
     */
    public Object lastValueKey(Object lkey)
    {
        Object result = null;

        if (lkey != null && !map.isEmpty())
        {
            SortedMap<Object, V> lvalues = map.get(lkey);
            if (lvalues != null)
            {
                result = lvalues.lastKey();
            }
        }

        return result;
    }

    /**
     * Reports the key order of the backing TreeMap: keyComparator, or null for natural ordering.
     */
    public Comparator<? super K> comparator()
    {
        return map.comparator();
    }

    /**
     * An explicit value comparator is returned as stored; without one, the first branch is asked
     * for its own comparator, which is null for a TreeMap branch built with no arguments.
     */
    public Comparator<?> valueComparator()
    {
        Comparator comparator = null;

        if (valueComparator == null)
        {
            SortedMap<Object, V> lvalue = map.values().iterator().next();
            comparator = (lvalue == null ? null : lvalue.comparator());
        }
        else
        {
            comparator = valueComparator;
        }

        return comparator;
    }

    public SortedMap<K, V> headMap(Object toKey)
    {
        return null;
    }

    public SortedMap<K, V> tailMap(Object fromKey)
    {
        return null;
    }

    public SortedMap<K, V> subMap(Object fromKey, Object toKey)
    {
        return null;
    }

    /**
     * Возвращает общее количество элементов мультимапа.
     *
     * @return количество.
     */
    public int size()
    {
        // Counts values, not keys, by summing all branch sizes; the sample data in main has
        // branches of 3, 3 and 4 values and gives 10.
        int lsize = 0;

        for (
                Iterator<SortedMap<Object, V>> lbranches = map.values().iterator();
                lbranches.hasNext();)
        {
            SortedMap<Object, V> lbranch = lbranches.next();
            lsize += lbranch.size();
        }

        return lsize;
    }

    /**
     * Возвращает количество элементов в ветке с заданным ключом.
     * 
     * @param lbranchKey ключ ветки.
     * @return количество.
     */
    public int size(Object lbranchKey)
    {
        // A missing branch counts as zero rather than failing.
        SortedMap<Object, V> lvalues = map.get(lbranchKey);
        return lvalues != null ? lvalues.size() : 0;
    }

    /**
     * Возвращает количество веток (различных ключей).
     * 
     * @return количество.
     */
    public int countBranches()
    {
        // Number of distinct keys, the same figure sizeOfKeySet reports.
        return map.size();
    }

    public void clear()
    {
        // Each branch is emptied before the key map is cleared, so a branch obtained earlier
        // through getBranch also ends up empty instead of keeping old values.
        for (
                Iterator<SortedMap<Object, V>> lbranches = map.values().iterator();
                lbranches.hasNext();)
        {
            SortedMap<Object, V> lbranch = lbranches.next();
            lbranch.clear();
        }

        map.clear();
    }

    public boolean isEmpty()
    {
        // Checks only for branches, and relies on the removal methods deleting any branch they
        // empty.
        return map.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        // A null key gives false without reaching the TreeMap, which rejects null under natural
        // ordering.
        return key == null ? false : map.containsKey(key);
    }

    /**
     * Presence is judged by sort key alone, so any stored value with an equal sort key counts as a
     * match.
     */
    public boolean containsValue(V value)
    {
        boolean found = false;

        if (value != null)
        {
            // A value that is not Mappable names no branch, so every branch is searched for its
            // sort key until one matches.
            if (!(value instanceof Mappable))
            {
                for (
                        Iterator<SortedMap<Object, V>> lvali =
                            map.values().iterator();
                        lvali.hasNext();)
                {
                    SortedMap<Object, V> lvalues = lvali.next();

                    if (lvalues.containsKey(KeyExtractor.getSortKey(value)))
                    {
                        found = true;
                        break;
                    }
                }

            }
            else
            {
                // A Mappable value names its own branch, so only that branch is checked.
                Mappable<K> lmValue = JAdv.fakeCast(value);
                SortedMap<Object, V> lvalues = map.get(lmValue.getMapKey());
                if (lvalues != null)
                {
                    found = lvalues.containsKey(KeyExtractor.getSortKey(value));
                }
            }

        }

        return found;
    }

    /**
     * Direct lookup by branch key and sort key; a null for either one gives false.
     */
    public boolean containsValue(K lmapkey, Object lsortKey)
    {
        boolean found = false;

        if (lmapkey != null && lsortKey != null)
        {
            SortedMap<Object, V> lvalues = getBranch(lmapkey);
            if (lvalues != null)
            {
                found = lvalues.containsKey(lsortKey);
            }
        }

        return found;
    }

    /**
     * The default order is by branch key, then by sort key inside each branch.
     */
    public Collection<V> values()
    {
        return values(ValuesSort.SORT_BY_KEYS_AND_VALUES);
    }

    /**
     * Fills a new list from the whole-map iterator; with SORT_BY_VALUES and a value comparator
     * set, the list is then sorted once more with that comparator across all branches, and without
     * a comparator the key-then-sort-key order stays.
     */
    public Collection<V> values(ValuesSort lsort)
    {
        List<V> lc = new ArrayList<V>();

        for (Iterator i = iterator(); i.hasNext();)
        {
            lc.add((V) i.next());
        }

        if (lsort.equals(ValuesSort.SORT_BY_VALUES) && valueComparator != null)
        {
            // The comparator is applied to the values themselves here rather than to their sort
            // keys, so for Sortable values it must accept the value type.
            Collections.sort(lc, (Comparator<? super V>) valueComparator);
        }

        return lc;
    }

    public void putAll(Map<? extends K, ? extends V> t)
    {
        // TODO
    }

    /**
     * The given map's own keys are ignored: each value is put again under lkey with its own sort
     * key, so values whose sort keys are equal keep only the last one. Collections.EMPTY_MAP is
     * skipped by identity; any other empty map simply adds nothing.
     */
    public void putAll(K lkey, SortedMap<Object, V> lbranchValues)
            throws InstantiationException
    {
        if (lkey != null && lbranchValues != null && lbranchValues
                != Collections.EMPTY_MAP)
        {
            for (Iterator<V> lvalI = lbranchValues.values().iterator();
                lvalI.hasNext();)
            {
                put(lkey, lvalI.next());
            }
        }
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        // TODO
        return Collections.emptySet();
    }

    /**
     * Live key view of the backing TreeMap in key order; removing a key through it also removes
     * that branch.
     */
    public Set<K> keySet()
    {
        return map.keySet();
    }

    public int sizeOfKeySet()
    {
        Set<K> lkS = keySet();
        return lkS == null ? 0 : lkS.size();
    }

    /**
     * Returns null rather than an empty iterator when the key is null or has no branch, so callers
     * must check before calling hasNext.
     */
    public Iterator<V> get(K key)
    {
        BranchIteratorImpl impl = null;

        if (key != null)
        {
            SortedMap<Object, V> lvalues = map.get(key);
            if (lvalues != null)
            {
                impl = new BranchIteratorImpl(lvalues.values().iterator());
            }
        }

        return impl;
    }

    /**
     * Looks up a single value by branch key and sort key; the result is null when either argument
     * is null, the branch is missing, or no value has that sort key.
     */
    public V get(K lmapKey, Object lvalueKey)
    {
        Object result = null;

        if (lmapKey != null && lvalueKey != null)
        {
            SortedMap<Object, V> lvalues = map.get(lmapKey);
            if (lvalues != null)
            {
                result = lvalues.get(lvalueKey);
            }
        }

        return (V) result;
    }

    /**
     * Returns the stored branch itself, so changes made through it change the multimap directly,
     * including leaving an empty branch in place.
     */
    public SortedMap<Object, V> getBranch(K lmapKey)
    {
        return lmapKey == null ? null : map.get(lmapKey);
    }

    /**
     * Copies the branch values into a new list in sort-key order; a missing branch gives an empty
     * list, never null.
     */
    public List<V> getBranchAsList(K lmapKey)
    {
        List<V> lL = new ArrayList<V>();

        SortedMap<Object, V> lsm = getBranch(lmapKey);

        if (lsm != null)
        {
            for (V v : lsm.values())
            {
                lL.add(v);
            }

            return lL;
        }

        return lL;
    }

    /**
     * Если на вход подается ключ типа String "s1", для получения ключа "s1"
     * из коллекции можно использовать new String("s1").
     * TODO: Не похоже, что это такой хороший способ.
     *
     * @param lmapKey .
     * @return .
     */
    public K getKey(K lmapKey)
    {
        // Linear scan with equals, not the key comparator, which returns the stored key instance;
        // lk is reset after each miss so the result is null when nothing matches.
        Iterator<K> lkI = map.keySet().iterator();

        K lk = null;

        while (lkI.hasNext())
        {
            lk = lkI.next();
            if (lk.equals(lmapKey))
            {
                break;
            }

            lk = null;
        }

        return lk;
    }

    /**
     * Detaches and returns the whole branch without clearing it, so the caller keeps its values.
     */
    public SortedMap<Object, V> remove(K key)
    {
        return map.remove(key);
    }

    public void removeBranch(K lbranchKey)
    {
        // The branch is detached and then cleared, so any reference to it obtained earlier sees it
        // empty.
        SortedMap<Object, V> lvalues = map.remove(lbranchKey);
        if (lvalues != null)
        {
            lvalues.clear();
        }
    }

    /**
     * Removes and returns the value with the smallest sort key in the branch; for a missing branch
     * firstValueKey gives null, remove then finds no branch, and the result is null.
     */
    public Object removeFirst(K lbranchKey)
    {
        Object lvalue = null;

        if (lbranchKey != null)
        {
            Object lvalueKey = firstValueKey(lbranchKey);
            lvalue = remove(lbranchKey, lvalueKey);
        }

        return lvalue;
    }

    /**
     * The second argument is a sort key, not a value; in main the strings serve as both.
     */
    public Object remove(K lbranchKey, Object lvalueKey)
    {
        Object lvalue = null;

        SortedMap<Object, V> lvalues = map.get(lbranchKey);
        if (lvalues != null)
        {
            lvalue = lvalues.remove(lvalueKey);

            // Deleting a branch once it is empty keeps the iterators from stopping early on an
            // empty branch.
            if (lvalues.isEmpty())
            {
                map.remove(lbranchKey);
            }
        }

        return lvalue;
    }

    /**
     * Removes by the value's own branch key and sort key and deletes the branch once it is empty;
     * a null value fails with NullPointerException at getMapKey.
     */
    public Object remove(final Mappable<K> value)
    {
        Object lres = null;

        SortedMap<Object, V> lvalues = map.get(value.getMapKey());
        if (lvalues != null)
        {
            lres = lvalues.remove(KeyExtractor.getSortKey(value));

            if (lvalues.isEmpty())
            {
                map.remove(value.getMapKey());
            }
        }

        return lres;
    }

    /**
     * Удаляет в ветках все ссылки на указанный объект.
     *
     * @param value .
     */
    public void removeAll(V value)
    {
        // Removal goes through Iterator.remove at both levels, because removing through a TreeMap
        // directly while iterating its views throws ConcurrentModificationException.
        for (Iterator<Map.Entry<K, SortedMap<Object, V>>> lmI =
            map.entrySet().iterator(); lmI.hasNext();)
        {
            Map.Entry<K, SortedMap<Object, V>> lmE = lmI.next();

            for (Iterator<V> lvI = lmE.getValue().values().iterator();
                    lvI.hasNext();)
            {
                V lfV = lvI.next();
                // Matches are judged by JAdv.equals on the values themselves rather than by sort
                // key, so every branch is visited and every match is removed.
                if (JAdv.equals(lfV, value))
                {
                    lvI.remove();
                }
            }

            // A branch emptied here is dropped through the outer iterator, so no empty branch is
            // left behind.
            if (lmE.getValue().isEmpty())
            {
                lmI.remove();
            }
        }
    }

    /**
     * Поведение, аналогичное SortedMap.
     *
     * @param key .
     * @param value .
     * @return .
     */
    public V put(K key, V value)
    {
        // Within a branch this works like SortedMap.put: the value is filed under
        // KeyExtractor.getSortKey(value), and an existing value with an equal sort key is replaced
        // and returned, otherwise the result is null. In main, putting the same string twice under
        // key 1 leaves one entry, because the string is its own sort key.
        SortedMap<Object, V> lvalues = map.get(key);

        // A new branch comes from branchMapClass, through its no-argument constructor when there
        // is no value comparator and through its Comparator constructor otherwise, so the branch
        // orders sort keys the same way compareValues does.
        if (lvalues == null)
        {
            // Each reflection failure below is rethrown as RuntimeException carrying the original
            // cause, so put declares no checked exception.
            try
            {
                if (valueComparator == null)
                {
                    lvalues = branchMapClass.newInstance();
                }
                else
                {
                    Constructor<? extends SortedMap<Object, V>> lc =
                            branchMapClass.getConstructor(new Class[]{
                                    Comparator.class });
                    lvalues = lc.newInstance(new Object[]{ valueComparator });
                }
            }
            catch (InstantiationException le)
            {
                throw new RuntimeException("O\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0438 \u0432\u0435\u0442\u043a\u0438.", le);
            }
            catch (IllegalAccessException le)
            {
                throw new RuntimeException("Ошибка при создании ветки.", le);
            }
            catch (NoSuchMethodException le)
            {
                throw new RuntimeException(
                        "Не найден конструктор класса ветки, принимающий "
                                + "java.util.Comparator.", le);
            }
            catch (InvocationTargetException le)
            {
                throw new RuntimeException(
                        "Ошибка при вызове конструктора ветки", le);
            }
        }

        V result = lvalues.put(KeyExtractor.getSortKey(value), value);
        // Putting the branch back matters only for a new branch; for an existing one it stores the
        // same reference again.
        map.put(key, lvalues);

        return result;
    }

    /**
     * The branch key comes from the value itself through getMapKey; the casts are unchecked, so no
     * type check happens here.
     */
    public V put(final Mappable<?> value)
    {
        return put((K) value.getMapKey(), (V) value);
    }

    /**
     * Demonstrates the iterators and removals on three branches of string values keyed by Long and
     * prints the results to standard output.
     */
    public static void main(String[] arg)
    {
        String[] lv = new String[]{ "1", "2", "3"};
        System.out.println(String.valueOf(lv));

        
        // Duplicates collapse because each string is its own sort key, so branch 1 ends up with
        // three values, branch 2 with three and branch 3 with four.
        MultiMap<Object, Object> lmMap = new MultiMap<Object, Object>();
        lmMap.put(new Long(1), "Один");
        lmMap.put(new Long(1), "Один");
        lmMap.put(new Long(1), "Один 1");
        lmMap.put(new Long(1), "Один 2");
        
        lmMap.put(new Long(2), "Два");
        lmMap.put(new Long(2), "Два");
        lmMap.put(new Long(2), "Два 1");
        lmMap.put(new Long(2), "Два 2");
        
        lmMap.put(new Long(3), "Три");
        lmMap.put(new Long(3), "Три");
        lmMap.put(new Long(3), "Три 1");
        lmMap.put(new Long(3), "Три 2");
        lmMap.put(new Long(3), "Три 3");

        System.out.println("All by keys and values");

        // With the first key and sort key as the lower bound and the last ones as the upper bound,
        // the range covers all ten values in the same order as the plain iterator.
        Iterator lmI = lmMap.iterator(
                lmMap.firstKey(), lmMap.firstValueKey(),
                (Long) lmMap.lastKey(), (String) lmMap.lastValueKey());
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("All by keys");
        lmI = lmMap.iterator(lmMap.firstKey(), lmMap.lastKey());
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("All");
        lmI = lmMap.iterator();
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("1, Один - 2, Два 2  by keys and values");
        // The upper bound is the largest sort key of branch 2, so branches 1 and 2 are printed in
        // full and branch 3 is left out.
        lmI = lmMap.iterator(
                lmMap.firstKey(), lmMap.firstValueKey(),
                (Long) 2L, (String) lmMap.lastValueKey((Long) 2L));
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("1, Один - 2, Два 2  by keys");
        lmI = lmMap.iterator(lmMap.firstKey(), (Long) 2L);
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("2, Два 1 by keys and values");
        // The same key and value on both ends start at that sort key and stop before the next
        // larger one, so exactly one value is printed.
        lmI = lmMap.iterator((Long) 2L, "Два 1", (Long) 2L, "Два 1");
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        lmMap.remove((Long) 2L, "Два 1");
        System.out.println("All after (2, Два 1) removed");
        lmI = lmMap.iterator();
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        lmMap.remove((Long) 2L, "Два 2");
        System.out.println("All after (2, Два 2) removed");
        lmI = lmMap.iterator();
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        // This removes the last value of branch 2, so the branch itself is deleted and the listing
        // shows only branches 1 and 3.
        lmMap.remove((Long) 2L, "Два");
        System.out.println("All after (2, Два) removed");
        lmI = lmMap.iterator();
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

        System.out.println("Итерация по ветке  3");
        // get returns the branch iterator directly; it would be null for a missing key.
        lmI = lmMap.get((Long) 3L);
        while (lmI.hasNext())
        {
            String ls = (String) lmI.next();
            System.out.println(ls);
        }

    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Builds a new multimap through the comparator-checking constructor with the same branch
        // class and comparators, then puts each value again under its key. Key map and branches
        // are new, but the values are the same objects as in the original; any constructor failure
        // becomes CloneNotSupportedException carrying its message.
        MultiMap<K, V> lnewMM = null;

        try
        {
            lnewMM = new MultiMap<K, V>(
                    branchMapClass, keyComparator, valueComparator);
        }
        catch (Exception le)
        {
            throw new CloneNotSupportedException(
                    "Клонирование невозможно, т.к. " + le.getMessage());
        }

        for (Iterator<K> lkI = map.keySet().iterator(); lkI.hasNext(); )
        {
            K lk = lkI.next();

            SortedMap<Object, V> lb = getBranch(lk);

            if (lb != null)
            {
                for (Iterator<V> lvI = lb.values().iterator(); lvI.hasNext(); )
                {
                    lnewMM.put(lk, lvI.next());
                }
            }
        }

        return lnewMM;
    }

    /**
     * Возвращает максимальный размер ветки.
     * 
     * @return .
     */
    public int getMaxBranchSize()
    {
        // Largest number of values in any branch, or 0 for an empty multimap; the sample data in
        // main gives 4, from branch 3.
        int lmaxSize = 0;

        if (!map.isEmpty())
        {
            for (K lk : map.keySet())
            {
                int lcSize = size(lk);
                if (lcSize > lmaxSize)
                {
                    lmaxSize = lcSize;
                }
            }

            return lmaxSize;
        }

        return lmaxSize;
    }

    /**
     * Chooses the order of values(): by key and then sort key, or one sort over all values by the
     * value comparator.
     */
    public enum ValuesSort
    {
        SORT_BY_KEYS_AND_VALUES,
        SORT_BY_VALUES
    }

    /**
     * Look-ahead iterator over every value: the constructor and each next() load the following
     * value into nextValue and set hasNextValue, so hasNext only reads a flag. nextBranch holds
     * the branch key of that buffered value and becomes null once the last branch has been passed.
     */
    private class WholeMapIterator implements BranchIterator<V>
    {
        private Iterator<K> mapIterator = null;

        /**
         * Содержимое конкретной ветки.
         */
        private Iterator<V> branchIterator = null;

        private K nextBranch = null;

        private boolean hasNextBranch = false;

        private V nextValue = null;

        private boolean hasNextValue = false;

        private WholeMapIterator()
        {
            super();

            // An empty map leaves hasNextValue false, so hasNext answers false and next throws
            // NoSuchElementException before it would touch the null mapIterator.
            if (!map.isEmpty())
            {
                mapIterator = map.keySet().iterator();

                if (mapIterator != null)
                {
                    if (mapIterator.hasNext())
                    {
                        hasNextBranch = true;

                        nextBranch = mapIterator.next();

                        SortedMap<Object, V> lvalues = map.get(nextBranch);

                        if (lvalues != null)
                        {
                            moveToFirstValue(lvalues);
                        }
                    }
                }
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNextValue;
        }

        /**
         * Advances mapIterator to the following branch key and returns false at the end, leaving
         * nextBranch null.
         */
        private boolean moveToNextBranch()
        {
            boolean result = false;

            // Т. к. в зависимости от контекста nextBranch может быть null,
            // дополнительный флаг.
            nextBranch = null;
            hasNextBranch = false;

            if (mapIterator.hasNext())
            {
                nextBranch = mapIterator.next();

                if (nextBranch != null)
                {
                    hasNextBranch = true;
                    result = hasNextBranch;
                }
            }

            return result;
        }

        /**
         *
         * @param lvalues ветка, для которой производится поиск.
         * @return флаг обнаружения первого значения.
               true - значение обнаружено, false - оно отсутствует.
         */
        private boolean moveToFirstValue(SortedMap<Object, V> lvalues)
        {
            // Clears the buffer, opens the branch's value iterator and loads its first value; an
            // empty branch leaves hasNextValue false, which ends the whole iteration, so this
            // relies on branches never being left empty.
            boolean result = false;

            nextValue = null;
            hasNextValue = false;

            if (lvalues != null)
            {
                branchIterator = lvalues.values().iterator();
                if (branchIterator != null)
                {
                    if (branchIterator.hasNext())
                    {
                        result = moveToNextValue();
                    }
                }
            }

            return result;
        }
        /**
         * Должен вызываться только тогда, когда
         * заведомо известно, что текущая ветка содержит значения.
         * 
         * @return true обнаружен следующий элемент.
         */
        private boolean moveToNextValue()
        {
            nextValue = branchIterator.next();
            hasNextValue = true;

            return hasNextValue;
        }

        /**
         * Hands out the buffered value and refills the buffer before returning: from the current
         * branch if it has more values, otherwise from the first value of the next branch; when
         * neither exists the flag stays false and iteration is over.
         */
        public V next()
        {
            if (!hasNextValue)
            {
                throw new NoSuchElementException();
            }

            V lnextValue = nextValue;
            nextValue = null;
            hasNextValue = false;

            if (branchIterator.hasNext())
            {
                moveToNextValue();
            }
            else
            {
                // если есть следующая ветка, переходим к ней.
                if (moveToNextBranch())
                {
                    SortedMap<Object, V> lvalues = map.get(nextBranch);
                    moveToFirstValue(lvalues);
                }
            }

            return lnextValue;
        }

        @Override
        public void remove() {/*нечего тут делать*/}

        /**
         * Reports the key of the branch that the next call to next() reads from, not the branch of
         * the value just returned, because the iterator always stays one value ahead.
         */
        @Override
        public Object getCurrentBranchKey()
        {
            return nextBranch;
        }
    }

    /**
     * Thin wrapper over one branch's value iterator; a null inner iterator reads as empty, and
     * next then returns null instead of throwing.
     */
    private class BranchIteratorImpl implements Iterator<V>
    {
        private Iterator<V> branchIterator = null;

        private BranchIteratorImpl(Iterator<V> lbranchIterator)
        {
            super();

            branchIterator = lbranchIterator;
        }

        @Override
        public void remove() {/*нечего тут делать*/}

        @Override
        public boolean hasNext()
        {
            return branchIterator == null ? false : branchIterator.hasNext();
        }

        @Override
        public V next()
        {
            return branchIterator == null ? null : branchIterator.next();
        }
    }

    /**
     * Итератор, перемещающийся по мультимапу с учетом from/to с обоих сторон.
     */
    private class ByKeyMapIterator implements Iterator<V>
    {
        private Iterator<K> mapIterator = null;

        /**
         * Содержимое конкретной ветки.
         */
        private Iterator<V> branchIterator = null;

        private K nextBranch = null;

        private boolean hasNextBranch = false;

        private V nextValue = null;

        private boolean hasNextValue = false;

        /**
         * Inclusive upper bound on branch keys, checked each time a new branch is entered.
         */
        private K toKey = null;

        private ByKeyMapIterator(
                final K lfromKey,
                final K ltoKey)
        {
            toKey = ltoKey;

            // tailMap is inclusive, so a branch stored under fromKey is read first, and an absent
            // fromKey starts at the next larger key.
            SortedMap<K, SortedMap<Object, V>> ltail = map.tailMap(lfromKey);

            if (!ltail.isEmpty())
            {
                mapIterator = ltail.keySet().iterator();

                if (mapIterator != null)
                {
                    if (mapIterator.hasNext())
                    {
                        nextBranch = mapIterator.next();

                        // If even the first key of the tail lies beyond toKey, the buffer stays
                        // empty; with keys 1, 2 and 3, fromKey 2 and toKey 1 yield nothing.
                        if (compareKeys(nextBranch, toKey) <= 0)
                        {
                            hasNextBranch = true;

                            SortedMap<Object, V> lvalues = map.get(nextBranch);

                            if (lvalues != null)
                            {
                                moveToFirstValue(lvalues);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNextValue;
        }

        private boolean moveToNextBranch()
        {
            boolean result = false;

            // Т. к. в зависимости от контекста nextBranch может быть null,
            // дополнительный флаг.
            nextBranch = null;
            hasNextBranch = false;

            if (mapIterator.hasNext())
            {
                nextBranch = mapIterator.next();

                // A key beyond toKey ends the walk, and since keys arrive in order no later key
                // can be in range.
                if (nextBranch != null && compareKeys(nextBranch, toKey) <= 0)
                {
                    hasNextBranch = true;
                    result = hasNextBranch;
                }
            }

            return result;
        }

        /**
         *
         * @param lvalues ветка, для которой производится поиск.
         * @return флаг обнаружения первого значения.
               true - значение обнаружено, false - оно отсутствует.
         */
        private boolean moveToFirstValue(SortedMap<Object, V> lvalues)
        {
            boolean result = false;

            nextValue = null;
            hasNextValue = false;

            if (lvalues != null)
            {
                branchIterator = lvalues.values().iterator();
                if (branchIterator != null )
                {
                    if (branchIterator.hasNext())
                    {
                        result = moveToNextValue();
                    }
                }
            }

            return result;
        }

        /**
         * Должен вызываться только тогда, когда
         * заведомо известно, что текущая ветка содержит значения.
         *
         * @return true обнаружен следующий элемент.
         */
        private boolean moveToNextValue()
        {
            nextValue = branchIterator.next();

            hasNextValue = true;

            return hasNextValue;
        }

        /**
         * Refills the buffer the same way WholeMapIterator does; toKey is checked only when
         * entering a new branch, so the last branch in range is read to its end.
         */
        public V next()
        {
            if (!hasNextValue)
            {
                throw new NoSuchElementException();
            }

            V lnextValue = nextValue;
            nextValue = null;
            hasNextValue = false;

            if (branchIterator.hasNext())
            {
                moveToNextValue();
            }
            else
            {
                // если есть следующая ветка, переходим к ней.
                if (moveToNextBranch())
                {
                    SortedMap<Object, V> lvalues = map.get(nextBranch);
                    moveToFirstValue(lvalues);
                }
            }

            return lnextValue;
        }

        @Override
        public void remove() {/*нечего тут делать*/}
    }

    /**
     * Итератор, перемещающийся по мультимапу с учетом from/to по ключам и значениям.
     */
    private class SubMapIterator implements Iterator<V>
    {
        private Iterator<K> mapIterator = null;

        /**
         * Содержимое конкретной ветки.
         */
        private Iterator<V> branchIterator = null;

        private K nextBranch = null;

        private boolean hasNextBranch = false;

        private V nextValue = null;

        private boolean hasNextValue = false;

        private K toKey = null;
        /**
         * Inclusive upper bound on the sort key, applied only inside the branch equal to toKey.
         */
        private V toValue = null;

        private SubMapIterator(
                final K lfromKey,
                final K ltoKey,
                final V lfromValue,
                final V ltoValue)
        {
            toKey = ltoKey;
            toValue = ltoValue;

            SortedMap<K, SortedMap<Object, V>> ltail = map.tailMap(lfromKey);

            if (!ltail.isEmpty())
            {
                mapIterator = ltail.keySet().iterator();

                if (mapIterator != null)
                {
                    if (mapIterator.hasNext())
                    {
                        nextBranch = mapIterator.next();

                        // A first tail key beyond toKey leaves the iterator empty, as in
                        // ByKeyMapIterator.
                        if (compareKeys(nextBranch, toKey) <= 0)
                        {
                            hasNextBranch = true;

                            SortedMap<Object, V> lvalues = map.get(nextBranch);

                            if (lvalues != null)
                            {
                                // проверяем, начальная ли это ветка
                                if (compareKeys(nextBranch, lfromKey) == 0)
                                {
                                    // ищем в ней значение с заданным from

                                    lvalues = lvalues.tailMap(
                                            KeyExtractor.getSortKey(lfromValue));

                                    // Every value of the start branch sorts before fromValue, so
                                    // the walk moves to the next branch within toKey and reads it
                                    // whole; if there is none, the constructor returns with the
                                    // buffer empty.
                                    if (lvalues.isEmpty())
                                    {
                                        // этот блок не содержит значений,
                                        // переходим к следующей ветке.
                                        if (!moveToNextBranch())
                                        {
                                            return;
                                        }

                                        lvalues = map.get(nextBranch);

                                        if (lvalues == null)
                                        {
                                            return;
                                        }
                                    }
                                }

                                // The first value also passes the toValue test in moveToNextValue,
                                // so a start value already past toValue in the toKey branch yields
                                // nothing.
                                moveToFirstValue(lvalues);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNextValue;
        }

        private boolean moveToNextBranch()
        {
            boolean result = false;

            // Т. к. в зависимости от контекста nextBranch может быть null,
            // дополнительный флаг.
            nextBranch = null;
            hasNextBranch = false;

            if (mapIterator.hasNext())
            {
                nextBranch = mapIterator.next();

                // Same inclusive key bound as ByKeyMapIterator; the value bound is left to
                // moveToNextValue.
                if (nextBranch != null && compareKeys(nextBranch, toKey) <= 0)
                {
                    hasNextBranch = true;
                    result = hasNextBranch;
                }
            }

            return result;
        }

        /**
         *
         * @param lvalues ветка, для которой производится поиск.
         * @return флаг обнаружения первого значения.
               true - значение обнаружено, false - оно отсутствует.
         */
        private boolean moveToFirstValue(SortedMap<Object, V> lvalues)
        {
            boolean result = false;

            nextValue = null;
            hasNextValue = false;

            if (lvalues != null)
            {
                branchIterator = lvalues.values().iterator();
                if (branchIterator != null )
                {
                    if (branchIterator.hasNext())
                    {
                        result = moveToNextValue();
                    }
                }
            }

            return result;
        }

        /**
         * Должен вызываться только тогда, когда
         * заведомо известно, что текущая ветка содержит значения.
         *
         * @return true обнаружен следующий элемент.
         */
        private boolean moveToNextValue()
        {
            // For iterator(2, "Два 1", 2, "Два 1") the start branch is cut to Два 1 and Два 2; Два
            // 1 compares equal to the bound and is kept, while Два 2 compares greater and is never
            // buffered.
            nextValue = branchIterator.next();

            // обеспечиваем, чтобы элемент не вышел за пределы toValue
            if (compareKeys(nextBranch, toKey) == 0 &&
                compareValues(KeyExtractor.getSortKey(nextValue),
                              KeyExtractor.getSortKey(toValue)) > 0)
            {
                // hasNextValue is left as it is, and both callers reset it to false first, so
                // hasNext then reports the end.
                return false;
            }

            hasNextValue = true;

            return hasNextValue;
        }

        /**
         * Refills in the same order as the other iterators; a value from the current branch and
         * the first value of a new branch both pass the toValue test in moveToNextValue.
         */
        public V next()
        {
            if (!hasNextValue)
            {
                throw new NoSuchElementException();
            }

            V lnextValue = nextValue;
            nextValue = null;
            hasNextValue = false;

            if (branchIterator.hasNext())
            {
                moveToNextValue();
            }
            else
            {
                // если есть следующая ветка, переходим к ней.
                if (moveToNextBranch())
                {
                    SortedMap<Object, V> lvalues = map.get(nextBranch);
                    moveToFirstValue(lvalues);
                }
            }

            return lnextValue;
        }

        @Override
        public void remove() {/*нечего тут делать*/}
    }

    /**
     * Служит для того, чтобы избавиться от рекастинга
     */
    public static class KeyExtractor
    {
        /**
         * A Mappable value supplies its own map key; any other value is returned as its own key
         * and must itself be Comparable, otherwise the cast throws ClassCastException.
         */
        public static <V, K> Comparable<? super K> getMapKey(V lvalue)
        {
            return lvalue instanceof Mappable ?
                    ((Mappable<K>) lvalue).getMapKey() :
                    (Comparable<? super K>) lvalue;
        }

        /**
         * A Sortable value is filed under its own sort key; any other value, null included, is its
         * own sort key.
         */
        public static <V> Object getSortKey(V o)
        {
            return o instanceof Sortable ? ((Sortable) o).getSortKey() : o;
        }
    }
}
