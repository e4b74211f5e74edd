/*
 * Reads, writes and removes typed values by NamedProperty, either in a named SharedPreferences
 * file of a Context or in a process-wide in-memory map. The single instance comes from
 * getInstance, and every static helper forwards to it. File-backed calls pick the
 * SharedPreferences getter or setter from the property's value class and use the property name as
 * the key. Lists of Integer are stored as one semicolon-separated string. In-memory calls key the
 * map by NamedProperty, whose equality and hash use only the name, so properties with equal names
 * share one entry.
 */
package com.jt18565.aAdv.prop;

import android.content.Context;
import android.content.SharedPreferences;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import util.InvalidArgumentException;
import util.jAdv.JAdv;
import util.jAdv.WordIterator;

/**
 * Provides access to system of named properties that are defined by NamedProperty class instances.
 * It is a singleton, so the only instance is available by static getInstance method.
 *
 */
public class PropertiesProvider {
	/**
	 * Created lazily by getInstance and kept for the life of the class.
	 */
	private static PropertiesProvider propertiesProvider = null;
	/**
	 * Store for the Context-free methods, and every access locks on this map. A name reused with
	 * another value class replaces the same entry.
	 */
	private HashMap<NamedProperty<?>, Object> memory = new HashMap<NamedProperty<?>, Object>();

	/**
	 * Always private constructor, we want singleton here.
	 */
	private PropertiesProvider() {
	}

	/**
	 * 
	 * @return gives singleton instance.
	 */
	public static synchronized PropertiesProvider getInstance() {
		// The method is synchronized, so only one instance is created and logged even when the
		// first calls come at the same time.
		if (propertiesProvider == null) {
			propertiesProvider = new PropertiesProvider();
			Log.i(KyssConstants.getLogTag(),"PropertiesProvider created");
		}
		return propertiesProvider;
	}

    @SuppressWarnings("unchecked")
	public <ValueType> ValueType get(Context lcontext, String lfileName,
			NamedProperty<ValueType> lprop, ValueType ldefault)
			throws InvalidArgumentException {
        ValueType o = null;
        SharedPreferences lsh = lcontext.getSharedPreferences(lfileName, Context.MODE_PRIVATE);
        // Matching uses equals on the declared value class, not on the runtime class of ldefault.
        // For example, a property declared with HashSet.class rather than Set.class is rejected
        // below.
        if (lprop.getValueClass().equals(Boolean.class)) {
            o = (ValueType) (Boolean) lsh.getBoolean(lprop.getName(), (Boolean) ldefault);
        } else if (lprop.getValueClass().equals(Float.class)) {
            o = (ValueType) (Float) lsh.getFloat(lprop.getName(), (Float) ldefault);
        } else if (lprop.getValueClass().equals(Short.class)) {
            // Shorts are kept as ints, and the value read is narrowed back to 16 bits, so a stored
            // int such as 70000 would come back as 4464.
            o = (ValueType) (Short) (short) lsh.getInt(lprop.getName(), (Short) ldefault);
        } else if (lprop.getValueClass().equals(Integer.class)) {
            o = (ValueType) (Integer) lsh.getInt(lprop.getName(), (Integer) ldefault);
        } else if (lprop.getValueClass().equals(Long.class)) {
            o = (ValueType) (Long) lsh.getLong(lprop.getName(), (Long) ldefault);
        } else if (lprop.getValueClass().equals(String.class)) {
            o = (ValueType) lsh.getString(lprop.getName(), (String) ldefault);
        } else if (lprop.getValueClass().equals(Set.class)) {
            o = (ValueType) lsh.getStringSet(lprop.getName(), (Set) ldefault);
        } else {
            // Any other value class, List types included, ends here. Lists are handled by the List
            // overloads instead.
            throw new InvalidArgumentException("Type is not supported "+lprop.getValueClass().getName());
        }
		return o;
	}

	public static <ValueType> ValueType getValue(Context lcontext, String lfileName,
										  NamedProperty<ValueType> lprop,
										  ValueType ldefault) throws InvalidArgumentException {
		return PropertiesProvider.getInstance().get(lcontext,lfileName,lprop, ldefault);
	}

	public static <ValueType> ValueType getValue(Context lcontext, String lfileName,
										  NamedProperty<ValueType> lprop) throws InvalidArgumentException {
		return PropertiesProvider.getInstance().get(lcontext, lfileName, lprop, lprop.getDefaultValue());
	}

	public <ValueType> void put(Context lcontext, String lfileName, NamedProperty<ValueType> lprop,
			ValueType lvalue) throws InvalidArgumentException {
		SharedPreferences lsh = lcontext.getSharedPreferences(lfileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ledt = lsh.edit();
        if (lprop.getValueClass().equals(Boolean.class)) {
            ledt.putBoolean(lprop.getName(),(Boolean)lvalue);
        } else if (lprop.getValueClass().equals(Float.class)) {
            ledt.putFloat(lprop.getName(),(Float)lvalue);
        } else if (lprop.getValueClass().equals(Short.class)) {
            // Mirrors the read path: the Short is widened to an int before it is stored.
            ledt.putInt(lprop.getName(),(Short)lvalue);
        } else if (lprop.getValueClass().equals(Integer.class)) {
            ledt.putInt(lprop.getName(),(Integer)lvalue);
        } else if (lprop.getValueClass().equals(Long.class)) {
            ledt.putLong(lprop.getName(),(Long)lvalue);
        } else if (lprop.getValueClass().equals(String.class)) {
            ledt.putString(lprop.getName(),(String)lvalue);
        } else if (lprop.getValueClass().equals(Set.class)) {
            ledt.putStringSet(lprop.getName(), (Set)lvalue);
        } else {
            throw new InvalidArgumentException("Type is not supported "+lprop.getValueClass().getName());
        }
        // commit writes synchronously before returning, so a read right after sees the new value.
        // Nothing is saved when the type check above throws.
        ledt.commit();
	}


	/**
	 * Reads a list of Integer written by the List put overload. It parses the stored string into
	 * the cleared list obtained from JAdv.clone(ldefault).
	 */
	public <L extends List<Integer>> L get(Context lcontext, String lfileName,
						NamedProperty<L> lprop, L ldefault)
			throws InvalidArgumentException {
        @SuppressWarnings("unchecked")
		L lres = (L)JAdv.clone(ldefault);
		lres.clear();
		SharedPreferences lsh = lcontext.getSharedPreferences(lfileName, Context.MODE_PRIVATE);
		// A missing key reads as the empty string, which leaves the list empty.
		String ls = lsh.getString(lprop.getName(), "");
		if (ls != null && ls.length() > 0) {
			// Splits on ';', the separator that put writes, so "3;7;12" gives [3, 7, 12]. A token
			// that is not a valid integer makes Integer.valueOf throw NumberFormatException.
			WordIterator lwi = new WordIterator(ls, true, ";");
			while (lwi.hasNext()) {
				lres.add(Integer.valueOf(lwi.next()));
			}
		}
        // An empty result, whether from a missing key or a stored empty list, returns ldefault
        // itself. This means an empty stored list can't be told apart from an unset one.
        if (lres.isEmpty()) {
            lres = ldefault;
        }
		return lres;
	}

	public static <L extends List<Integer>> L getValue(Context lcontext,
													   String lfileName,
											   NamedProperty<L> lprop,
											   L ldefault)
            throws InvalidArgumentException {
        return PropertiesProvider.getInstance().get(lcontext, lfileName, lprop, ldefault);
	}

	/**
	 * Writes the list as decimal values joined by ';', so [3, 7, 12] becomes "3;7;12". A null or
	 * empty list writes the empty string, and get reads that back as its default.
	 */
	public <L extends List<Integer>> void put(Context lcontext, String lfileName, NamedProperty<L> lprop,
			L lvalue) throws InvalidArgumentException {
		StringBuilder lsb = new StringBuilder();
		if (lvalue != null && !lvalue.isEmpty()) {
			for (Integer lv : lvalue) {
				// The separator goes only between items, so there is never a leading or trailing
				// ';'.
				if (lsb.length() > 0) {
					lsb.append(';');
				}
				lsb.append(lv.intValue());
			}
		}
		SharedPreferences lsh = lcontext.getSharedPreferences(lfileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ledt = lsh.edit();
		ledt.putString(lprop.getName(), lsb.toString());
		ledt.commit();
	}

	/**
	 * Forwards to the type-switching put. A list property reaches the List overload only through
	 * the putValue overload below.
	 */
	public static <ValueType> void putValue(Context lcontext,
											String lfileName,
											NamedProperty<ValueType> lprop,
											ValueType lvalue) throws InvalidArgumentException {
		PropertiesProvider.getInstance()
				.put(lcontext,lfileName,lprop,lvalue);
	}

	public static <L extends List<Integer>> void putValue(Context lcontext,
														  String lfileName,
														  NamedProperty<L> lprop,
														  L lvalue) throws InvalidArgumentException {
		PropertiesProvider.getInstance()
				.put(lcontext,lfileName,lprop,lvalue);
	}

	/**
	 * Deletes the key from the file whatever the property's value class is, so it also clears
	 * lists stored as strings.
	 */
	public <ValueType> void remove(Context lcontext, String lfileName,
						NamedProperty<ValueType> lprop)
			throws InvalidArgumentException {
			SharedPreferences lsh = lcontext.getSharedPreferences(lfileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ledt = lsh.edit();
			ledt.remove(lprop.getName());
			ledt.commit();

	}

	public static <ValueType> void removeValue(Context lcontext,
										String lfileName,
										NamedProperty<ValueType> lprop
										) throws InvalidArgumentException {
		PropertiesProvider.getInstance()
				.remove(lcontext,lfileName,lprop);
	}


	// No storage needed methods, values are held in memory only.

	/**
	 * @param lprop
	 *            property identification definition.
	 * @param ldefault
	 *            results if the property is not set by some user/system values.
	 * @return value of the property or default one, depending if the value is
	 *         set.
     */
	@SuppressWarnings("unchecked")
	public <ValueType> ValueType get(NamedProperty<ValueType> lprop,
			ValueType ldefault) throws InvalidArgumentException {
		Object lo;
		synchronized (memory) {
			lo = memory.get(lprop);
			// A key stored with a null value counts as unset, and the default is returned.
			if (lo != null) {
				ldefault = (ValueType) lo;
			}
		}
		return ldefault;
	}

	/**
	 * Gives full or part subset of the keys defined as NamedProperty whose
	 * names start with the given text. Caller should know which value class
	 * should be used for each key.
     */
	public Set<NamedProperty<?>> keySubset(String lkeyNameMatch) {
		// The result is a new set filled under the lock, so callers can iterate it without holding
		// the lock. An empty prefix matches every key.
		HashSet<NamedProperty<?>> lset = new HashSet<>();
		synchronized (memory) {
			for (Iterator<NamedProperty<?>> li = memory.keySet().iterator(); li.hasNext();) {
				NamedProperty<?> lk = li.next();
				if (lk.getName().startsWith(lkeyNameMatch)) {
					lset.add(lk);
				}
			}
		}
		return lset;
	}

	public static <ValueType> ValueType getValue(NamedProperty<ValueType> lprop,
												 ValueType ldefault) throws InvalidArgumentException {
		return PropertiesProvider.getInstance().get(lprop, ldefault);
	}

	public static <ValueType> ValueType getValue(NamedProperty<ValueType> lprop) throws InvalidArgumentException {
		return PropertiesProvider.getInstance().get(lprop, lprop.getDefaultValue());
	}



	/**
	 * @param lprop
	 *            property identification definition.
	 * @param lvalue
	 *            value to write.
	 */
	public <ValueType> void set(NamedProperty<ValueType> lprop, ValueType lvalue) throws InvalidArgumentException {
		synchronized (memory) {
			// Replaces any value held under a property with the same name. A null value keeps the
			// key, which still shows up in keySubset while get reports the default.
			memory.put(lprop, lvalue);
		}
	}

	public static <ValueType> void putValue(NamedProperty<ValueType> lprop,
											ValueType lvalue)
			throws InvalidArgumentException {
		PropertiesProvider.getInstance().set(lprop,lvalue);
	}

	/**
	 * @param lprop
	 *            property identification definition.
	 */
	public <ValueType> void remove(NamedProperty<ValueType> lprop) throws InvalidArgumentException {
		synchronized (memory) {
			memory.remove(lprop);
		}
	}

	public static <ValueType> void removeValue(NamedProperty<ValueType> lprop)
			throws InvalidArgumentException {
		PropertiesProvider.getInstance().remove(lprop);
	}

}
