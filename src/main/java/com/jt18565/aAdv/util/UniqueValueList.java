/*
 * Keeps list elements unique by equals: every add removes an equal element already present before
 * inserting, so the newest copy wins and takes the new position.
 */
package com.jt18565.aAdv.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List whose elements are unique. If new element to be added equals to
 * any of existing elements, earlier one is deleted from the list before the new one is added.
 */
public class UniqueValueList<T> extends ArrayList<T> {

        private static final long serialVersionUID = 1L;

        public UniqueValueList() {
            super();
        }
        
        public UniqueValueList( int initialCapacity){
            super(initialCapacity);
        }

        @Override
        public void add(int location, T object) {
            // Removal runs before the index check, so location is compared with the shortened
            // list, and any location at or past that size appends at the end.
            super.remove(object);
            if( location < this.size())
                super.add(location, object);
            else
                super.add(object);
        }

        @Override
        public boolean add(T object) {
            super.remove(object);
            return super.add(object);
        }

        @Override
        public boolean addAll(Collection<? extends T> collection) {
            UniqueValueList<T> unique = distinct(collection);
            // Drops every existing element equal to an incoming one, then appends the deduplicated
            // batch.
            removeAll(unique);
            return super.addAll(unique);
        }

        @Override
        public boolean addAll(int location, Collection<? extends T> collection) {
            UniqueValueList<T> unique = distinct(collection);
            removeAll(unique);
            return (location < this.size()) ? super.addAll(location, unique) : super.addAll(unique);
        }

        private UniqueValueList<T> distinct(Collection<? extends T> collection) {
            UniqueValueList<T> unique = new UniqueValueList<T>(collection.size());
            // Because this goes through add, a repeated value keeps its last position, e.g. [a, b,
            // a] becomes [b, a].
            for (T object : collection)
                unique.add(object);
            return unique;
        }
}
