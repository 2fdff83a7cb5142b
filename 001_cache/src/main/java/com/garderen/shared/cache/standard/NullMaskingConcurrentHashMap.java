package com.garderen.shared.cache.standard;

import java.util.AbstractCollection;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConcurrentHashMap that supports null as a key and/or value.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class NullMaskingConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

  /**
   * Construct the concurrent hash map with the corresponding initial capacity, load
   * factor and concurrency level.
   *
   * @param initialCapacity the initial capacity. The implementation performs internal
   * sizing to accommodate this many elements.
   * @param loadFactor the load factor threshold, used to control resizing. Resizing may
   * be performed when the average number of elements per bin exceeds this threshold.
   * @param concurrencyLevel the estimated number of concurrently updating threads. The
   * implementation performs internal sizing to try to accommodate this many threads.
   * @throws IllegalArgumentException if the initial capacity is negative or the load
   * factor or concurrencyLevel are nonpositive.
   */
  public NullMaskingConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
    super(initialCapacity, loadFactor, concurrencyLevel);
  }

  /**
   * Construct the concurrent hash map with the corresponding initial capacity.
   *
   * @param initialCapacity the initial capacity. The implementation performs internal
   * sizing to accommodate this many elements.
   * @throws IllegalArgumentException if the initial capacity of elements is negative.
   */
  public NullMaskingConcurrentHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Construct the concurrent hash map with a default capacity, load factor,
   * and concurrency level.
   */
  public NullMaskingConcurrentHashMap() {
  }

  /**
   * Construct a new concurrent hash map containing all the elements in the specified map.
   *
   * @param t the map whose entries are to be placed into this map.
   * @throws NullPointerException if the map is null.
   */
  public NullMaskingConcurrentHashMap(Map<? extends K, ? extends V> t) {
    super(t);
  }

  @Override
  public V get(Object key) {
    // A missing key and a key mapped to null both return null. Use containsKey to tell them apart.
    return unmaskNull(super.get(maskNull(key)));
  }

  @Override
  public V put(K key, V value) {
    // ConcurrentHashMap rejects null keys and values, so null is stored as NULL_OBJECT and turned
    // back into null on the way out.
    return unmaskNull(super.put(maskNull(key), maskNull(value)));
  }

  @Override
  public boolean containsKey(Object key) {
    return super.containsKey(maskNull(key));
  }

  @Override
  public boolean contains(Object value) {
    return super.contains(maskNull(value));
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return unmaskNull(super.putIfAbsent(maskNull(key), maskNull(value)));
  }

  @Override
  public V remove(Object key) {
    return unmaskNull(super.remove(maskNull(key)));
  }

  @Override
  public boolean remove(Object key, Object value) {
    // The value is masked too, so remove(k, null) removes only a mapping to null.
    return super.remove(maskNull(key), maskNull(value));
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    // Null old or new values are masked, so replacing a null mapping works like any other.
    return super.replace(maskNull(key), maskNull(oldValue), maskNull(newValue));
  }

  @Override
  public V replace(K key, V value) {
    return unmaskNull(super.replace(maskNull(key), maskNull(value)));
  }

  @Override
  public void clear() {
    super.clear();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // Entries read through this view come back unmasked, as copies; see MaskingIterator.
    return new SetWrapper<Entry<K, V>>(super.entrySet());
  }

  @Override
  public Collection<V> values() {
    return new ValuesWrapper<V>(super.values());
  }

  @Override
  public Enumeration<K> keys() {
    // Enumerated keys and values are unmasked in the same way as get results.
    return new MaskingEnumeration<K>(super.keys());
  }

  @Override
  public Enumeration<V> elements() {
    return new MaskingEnumeration<V>(super.elements());
  }

  final class SetWrapper<T> implements Set<T> {

    Set<T> wrappedSet;

    SetWrapper(Set<T> set) {
      wrappedSet = set;
    }

    public int hashCode() {
      return wrappedSet.hashCode();
    }

    public boolean equals(Object o) {
      return wrappedSet.equals(maskNull(o));
    }

    public int size() {
      return wrappedSet.size();
    }

    public boolean isEmpty() {
      return wrappedSet.isEmpty();
    }

    public boolean contains(Object o) {
      return wrappedSet.contains(maskNull(o));
    }

    public Iterator<T> iterator() {
      return new MaskingIterator(wrappedSet.iterator());
    }

    public Object[] toArray() {
      return wrappedSet.toArray();
    }

    public boolean add(T o) {
      return wrappedSet.add(maskNull(o));
    }

    public boolean remove(Object o) {
      return wrappedSet.remove(maskNull(o));
    }

    public boolean addAll(Collection<? extends T> c) {
      return wrappedSet.addAll(c);
    }

    public void clear() {
      wrappedSet.clear();
    }

    public boolean removeAll(Collection c) {
      return wrappedSet.removeAll(c);
    }

    public boolean retainAll(Collection c) {
      return wrappedSet.retainAll(c);
    }

    public boolean containsAll(Collection c) {
      return wrappedSet.containsAll(c);
    }

    public <T> T[] toArray(T[] a) {
      return wrappedSet.toArray(a);
    }
  }

  final class ValuesWrapper<E> extends AbstractCollection<E> {

    private Collection<E> wrappedValues;

    ValuesWrapper(Collection<E> wrappedValues) {
      this.wrappedValues = wrappedValues;
    }

    public boolean add(E o) {
      return wrappedValues.add(maskNull(o));
    }

    @Override
    public Iterator<E> iterator() {
      return new MaskingIterator(wrappedValues.iterator());
    }

    @Override
    public int size() {
      return wrappedValues.size();
    }

    @Override
    public boolean contains(Object o) {
      return wrappedValues.contains(maskNull(o));
    }

    @Override
    public void clear() {
      wrappedValues.clear();
    }
  }

  final class MaskingIterator implements Iterator {

    Iterator wrappedIterator;

    MaskingIterator(Iterator it) {
      wrappedIterator = it;
    }

    public boolean hasNext() {
      return wrappedIterator.hasNext();
    }

    public Object next() {
      // Values and entries from the wrapped views are unmasked here.
      Object next = unmaskNull(wrappedIterator.next());
      if (next instanceof Entry) {
        Entry entry = (Entry) next;
        // A SimpleEntry copy is returned with key and value unmasked, so setValue on it does not
        // change the map.
        return new SimpleEntry(unmaskNull(entry.getKey()), unmaskNull(entry.getValue()));
      }
      return next;
    }

    public void remove() {
      // Removal goes through the underlying iterator, so it still removes the current mapping.
      wrappedIterator.remove();
    }
  }

  final class MaskingEnumeration<E> implements Enumeration<E> {

    Enumeration<E> wrappedEnumeration;

    MaskingEnumeration(Enumeration<E> e) {
      wrappedEnumeration = e;
    }

    public boolean hasMoreElements() {
      return wrappedEnumeration.hasMoreElements();
    }

    public E nextElement() {
      return unmaskNull(wrappedEnumeration.nextElement());
    }
  }

  /**
   * Compared by identity only, so no other object is taken for null.
   */
  private static final Object NULL_OBJECT = new Object();

  private static <T> T maskNull(T param) {
    // The cast to T is unchecked and erased, so it never fails at run time.
    return (param == null) ? (T) NULL_OBJECT : param;
  }

  private static <T> T unmaskNull(T param) {
    return (param == NULL_OBJECT) ? null : param;
  }
}
