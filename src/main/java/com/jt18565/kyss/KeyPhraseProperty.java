package com.jt18565.kyss;

import com.jt18565.aAdv.prop.NamedProperty;

/**
 * Key phrase property
 * Used to keep key
 */
public class KeyPhraseProperty extends NamedProperty<String>
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Prefix
     */
    public static final String PREFIX = "key_phrase";

    /**
     * Main application key phrase
     */
    private static final KeyPhraseProperty MAIN_APP_KEY_PHRASE = new KeyPhraseProperty();

    /**
     * Widget iD
     */
    private int id;

    /**
     * Private constructor (prevents direct instantiation)
     */
    private KeyPhraseProperty()
    {
        // Main application key: property name "key_phrase", default value null, id 0.
        super(PREFIX, String.class, null);
        id = 0;
    }

    /**
     * Instantiation with arbitrary Widget ID
     *
     * @param fid Widget ID
     */
    private KeyPhraseProperty(final int fid)
    {
        // Each widget gets its own name, for example fid 42 gives "key_phrase_42".
        super(PREFIX + "_" + fid, String.class, null);
        id = fid;
    }

    /**
     * Gets an instance
     *
     * @param fid Widget ID or 0 for the main application key
     * @return a key phrase
     */
    public static KeyPhraseProperty getInstance(final int fid)
    {
        // Id 0 always returns the shared instance. Any other id builds a new object on each call,
        // so equal ids do not give the same object.
        return fid == 0 ? MAIN_APP_KEY_PHRASE : new KeyPhraseProperty(fid);
    }

    /**
     * Gets the Widget ID.
     *
     * @return the Widget ID
     */
    public int getId()
    {
        return id;
    }
}
