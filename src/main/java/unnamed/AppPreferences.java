/*
 * Keeps application settings in an in-memory Hashtable keyed by name and persists them in a record
 * store whose name comes from the MIDlet. The constructor derives that name and loads the stored
 * record into the table. Typed getters look a key up in the table and fall back to the MIDlet's
 * application properties, caching any hit. Setters go through putValue, which marks the table
 * dirty only on a real change, and save writes the whole table back when it is dirty or when
 * forced. Load and save each build a StorageSession whose overrides carry the record layout, and
 * close drops the table, after which the instance cannot be used.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class AppPreferences {
    // value type tags written before each stored value
    public static int TYPE_STRING  = 0;
    public static int TYPE_BOOLEAN = 1;
    public static int TYPE_INT     = 2;
    public static int TYPE_LONG    = 3;
    public static int TYPE_TIME    = 4;
    public static int TYPE_DATA    = 5;

    /**
     * Set only while load or save runs; each finally block closes it and resets it to null, so at
     * any other time it is null.
     */
    private StorageSession serializer;
    /**
     * Holds String, Boolean, Integer, Long, TimeStamp or DataBlock values. Strings may also be
     * application properties that lookupValue cached. close sets it to null.
     */
    private Hashtable values = new Hashtable();
    /**
     * Set by putValue when a key is added, changed or removed, and cleared by load and save; while
     * it is false, save does nothing unless overwrite is true.
     */
    private boolean dirty = false;
    public MIDlet midlet;
    private String storeName = "";

    /**
     * Creates new AppPreferences and loads the stored values.
     * @param midlet owning MIDlet.
     */
    public AppPreferences(MIDlet midlet) throws RecordStoreException {
        this.midlet = midlet;
        // The store name is the MIDlet-Name attribute plus "-params", so a MIDlet named Chat uses
        // "Chat-params"; if the attribute is absent, getAppProperty returns null and string
        // concatenation yields "null-params".
        this.storeName  = midlet.getAppProperty("MIDlet-Name") + "-params";
        // load can throw RecordStoreException, which propagates and aborts construction.
        load();
    }

    /**
     * The table is searched first, and application properties only when the key is absent. A
     * property found there is put into the table, so later lookups skip getAppProperty and the
     * next save writes it too, though dirty is not set. Returns null when neither source has the
     * key.
     */
    private synchronized Object lookupValue(String key) {
        Object obj = values.get(key);
        if (obj == null && midlet != null) {
            obj = midlet.getAppProperty(key);

            if (obj != null) {
                values.put(key, obj);
            }
        }
        return obj;
    }

    /**
     * Returns boolean value.
     * @param key name.
     * @param defValue if no_such_key.
     * @return boolean value.
     */
    public final Boolean getBoolean(String key, Boolean defValue) {
        Boolean ret = defValue;
        Object obj = lookupValue(key);
        if (obj != null) {
            // Only the exact text "true" maps to true, so "TRUE", "yes" or "1" all give false.
            if (obj instanceof String) {
                String str = (String) obj;
                if (str.equals("true")) {
                    ret = Environment.trueValue;
                } else {
                    ret = Environment.falseValue;
                }
            } else {
                // Any stored value that is not a String must be a Boolean, or the cast throws
                // ClassCastException.
                ret = (Boolean) obj;
            }
        }
        return ret;
    }

    /**
     * Returns int value.
     * @param key name.
     * @param defValue if no_such_key.
     * @return int value.
     */
    public final Integer getInt(String key, Integer defValue) {
        Integer ret = defValue;
        Object obj = lookupValue(key);
        if (obj != null) {
            if (obj instanceof String) {
                // The string is parsed with Integer.valueOf, so a property of "42" yields 42, and
                // non-numeric text throws NumberFormatException instead of returning defValue.
                ret = Integer.valueOf((String) obj);
            } else {
                ret = (Integer) obj;
            }
        }
        return ret;
    }

    /**
     * Returns string value.
     * @param key name.
     * @param defValue if no_such_key.
     * @return string value.
     */
    public final String getString(String key, String defValue) {
        String ret = defValue;
        Object obj = lookupValue(key);
        if (obj != null) {
            // The key must hold a String; a value of another type stored under it fails this cast.
            ret     = (String) obj;
        }
        return ret;
    }

    /**
     * Closes storage.
     */
    public final void close() {
        // After this runs, values is null, so later getters and setters throw NullPointerException
        // and valuesOf returns null.
        if (serializer != null) {
            serializer.closeAll();
        }
        serializer = null;
        values.clear();
        values = null;
    }

    private final synchronized void load() throws RecordStoreException {
        // Resets dirty and empties the table before reading, so whatever was in memory is replaced
        // by the stored contents.
        dirty = false;
        values.clear();
        // The session defines the layout: openStore writes an int count and then, for each entry,
        // the UTF key, a one-byte type tag and the value through the matching nullable writer;
        // setWritable reads the same layout back into values. save repeats this body, so the two
        // copies must change together.
        serializer = new StorageSession(1) {
            public final void openStore() throws IOException {
                writer.writeInt(values.size());
                Enumeration e = values.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Object value = values.get(key);
                    writer.writeUTF(key);

                    if (value instanceof String) {
                        writer.writeByte(TYPE_STRING);
                        writer.writeNullableString((String) value);
                    } else if (value instanceof Boolean) {
                        writer.writeByte(TYPE_BOOLEAN);
                        writer.writeNullableBoolean((Boolean) value);
                    } else if (value instanceof Integer) {
                        writer.writeByte(TYPE_INT);
                        writer.writeNullableInteger((Integer) value);
                    } else if (value instanceof Long) {
                        writer.writeByte(TYPE_LONG);
                        writer.writeNullableLong((Long) value);
                    } else if (value instanceof TimeStamp) {
                        writer.writeByte(TYPE_TIME);
                        writer.writeNullableRecordId((TimeStamp) value);
                    } else if (value instanceof DataBlock) {
                        writer.writeByte(TYPE_DATA);
                        writer.writeNullableEnumCode((DataBlock) value);
                    }
                }
            }

            public final void setWritable(boolean value) throws IOException {
                int size = reader.readInt();
                for (int i = 0; i < size; i++) {
                    String key = reader.readUTF();
                    // The tag alone says which nullable reader to use, so each stored tag must be
                    // one of the six constants above.
                    byte subType = reader.readByte();
                    if (subType == TYPE_STRING) {
                        values.put(key, reader.readNullableString());
                    } else if (subType == TYPE_BOOLEAN) {
                        values.put(key, reader.readNullableBoolean());
                    } else if (subType == TYPE_INT) {
                        values.put(key, reader.readNullableInteger());
                    } else if (subType == TYPE_LONG) {
                        values.put(key, reader.readNullableLong());
                    } else if (subType == TYPE_TIME) {
                        values.put(key, reader.readNullableRecordId());
                    } else if (subType == TYPE_DATA) {
                        values.put(key, reader.readNullableEnumCode());
                    }
                }
            }

            public final String toString() {
                return values.toString();
            }
        };
        RecordStoreFile prefs = null;
        try {
            prefs = new RecordStoreFile(storeName, false);
            prefs.open();
            // An empty store means nothing has been saved yet; the table stays empty and getters
            // fall back to properties and defaults.
            if (prefs.getSize() != 0) {
                prefs.read(1, serializer);
            }
        } finally {
            // Runs on success and on failure. The session is closed and cleared, and any exception
            // from closing the store is swallowed so that it cannot replace an exception thrown by
            // open or read.
            if (serializer != null) {
                serializer.closeAll();
            }
            serializer = null;
            if (prefs != null) {
                try {
                    prefs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Saves storage.
     * @param overwrite save even when nothing has changed.
     */
    public final synchronized void save(boolean overwrite) throws RecordStoreException {
        // When nothing changed and overwrite is false, the method returns before touching the
        // store.
        if (!dirty && !overwrite) {
            return;
        }
        dirty = false;
        RecordStoreFile prefs = null;
        try {
            prefs = new RecordStoreFile(storeName, false);
            serializer = new StorageSession(1) {
                public final void openStore() throws IOException {
                    writer.writeInt(values.size());
                    Enumeration e = values.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        Object value = values.get(key);
                        writer.writeUTF(key);

                        if (value instanceof String) {
                            writer.writeByte(TYPE_STRING);
                            writer.writeNullableString((String) value);
                        } else if (value instanceof Boolean) {
                            writer.writeByte(TYPE_BOOLEAN);
                            writer.writeNullableBoolean((Boolean) value);
                        } else if (value instanceof Integer) {
                            writer.writeByte(TYPE_INT);
                            writer.writeNullableInteger((Integer) value);
                        } else if (value instanceof Long) {
                            writer.writeByte(TYPE_LONG);
                            writer.writeNullableLong((Long) value);
                        } else if (value instanceof TimeStamp) {
                            writer.writeByte(TYPE_TIME);
                            writer.writeNullableRecordId((TimeStamp) value);
                        } else if (value instanceof DataBlock) {
                            writer.writeByte(TYPE_DATA);
                            writer.writeNullableEnumCode((DataBlock) value);
                        }
                    }
                }

                public final void setWritable(boolean value) throws IOException {
                    int size = reader.readInt();
                    for (int i = 0; i < size; i++) {
                        String key = reader.readUTF();
                        byte subType = reader.readByte();
                        if (subType == TYPE_STRING) {
                            values.put(key, reader.readNullableString());
                        } else if (subType == TYPE_BOOLEAN) {
                            values.put(key, reader.readNullableBoolean());
                        } else if (subType == TYPE_INT) {
                            values.put(key, reader.readNullableInteger());
                        } else if (subType == TYPE_LONG) {
                            values.put(key, reader.readNullableLong());
                        } else if (subType == TYPE_TIME) {
                            values.put(key, reader.readNullableRecordId());
                        } else if (subType == TYPE_DATA) {
                            values.put(key, reader.readNullableEnumCode());
                        }
                    }
                }

                public final String toString() {
                    return values.toString();
                }
            };
            prefs.open();
            // A store that already holds data has record 1 replaced through overwrite; an empty
            // store gets its first record through write.
            if (prefs.getSize() != 0) {
                prefs.overwrite(1, serializer);
            } else {
                prefs.write(serializer);
            }
        } finally {
            if (serializer != null) {
                serializer.closeAll();
            }
            serializer = null;
            if (prefs != null) {
                try {
                    prefs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A null value removes the key and marks dirty only when the key was present; null for an
     * absent key does nothing. A non-null value is always stored, but dirty is set only when no
     * old value exists or equals reports a difference. For example, setInt("n", 5) over a cached
     * property "5" marks dirty, because the String is not equal to the Integer; a second
     * setInt("n", 5) leaves dirty as it was.
     */
    private synchronized void putValue(String key, Object value) {
        if (value == null) {
            if (values.get(key) != null) {
                values.remove(key);
                dirty = true;
                return;
            }
        } else {
            Object oldval = values.get(key);
            if (oldval == null) {
                dirty = true;
            } else if (!oldval.equals(value)) {
                dirty = true;
            }
            values.put(key, value);
            return;
        }
    }

    /**
     * Set boolean value by key.
     * @param key name.
     * @param value boolean.
     */
    public final void setBoolean(String key, Boolean value) {
        putValue(key, value);
    }

    /**
     * Set int value by key.
     * @param key name.
     * @param value int.
     */
    public final void setInt(String key, Integer value) {
        putValue(key, value);
    }

    /**
     * Set string value by key.
     * @param key name.
     * @param value string.
     */
    public final void setString(String key, String value) {
        putValue(key, value);
    }

    /**
     * @param pf preferences
     * @return hashtable
     */
    public static Hashtable valuesOf(AppPreferences pf) {
        // Returns the instance's own table, not a copy. Changes made through it bypass putValue
        // and never set dirty.
        return pf.values;

    }
}
