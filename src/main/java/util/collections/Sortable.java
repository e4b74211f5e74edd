package util.collections;

/**
 * Marks that an object can be sorted by its sort key if in some kind of list.<br>
 *
 */

public interface Sortable {
    
    /**
     * Wildcard type, so comparing two keys needs a cast.
     */
    public Comparable <?> getSortKey();

}
