/*
 * An ArrayList that can be filled straight from varargs or from an array. The varargs constructor
 * sizes the list to the argument count, then adds each element in order.
 */
package util.collections;

import java.util.ArrayList;

public class ArgsList<T> extends ArrayList<T> {
    
	private static final long serialVersionUID = 1L;

	public ArgsList(){
        super();
    }
    
    public ArgsList(T... objects){
        super(objects.length);
        for (T one : objects) {
            add(one);
        }
    }
    
    public void addAll(T[] objects) {
        for (T one : objects) {
            add(one);
        }
    }
            
    

}
