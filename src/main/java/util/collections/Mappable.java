package util.collections;

/**
 * Marks that an object can be sorted by key if used in some kind of Map.<br>
 * The <b>generic</b> class {@link K} is the class (or one of superclasses) of key.
 *
 */

public interface Mappable<K> {
    
    /**
     * 
     * @return object to be used as a key
     */
    public Comparable <? super K> getMapKey();

}
