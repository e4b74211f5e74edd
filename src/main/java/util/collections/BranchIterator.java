package util.collections;

import java.util.Iterator;

/**
 * This interface allows get keys of forks while runing through a tree or branching structure
 * (has additional methods as for classical {@link Iterator}).
 * @param <V> The type of the final value.
 */

public interface BranchIterator<V> extends Iterator<V> {
    
    /**
     * Key of the fork that the iteration is currently passing through.
     */
    public Object getCurrentBranchKey();

}
