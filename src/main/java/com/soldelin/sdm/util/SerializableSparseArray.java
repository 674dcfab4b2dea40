package com.soldelin.sdm.util;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Implements a serializable sparse integer array
 *
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements
        Serializable {
    /**
     * unique id to check the serializable object
     */
    private static final long serialVersionUID = 824056059663678000L;

    /**
     * construct an empty integer array
     */
    public SerializableSparseArray() {
        super();
    }

    /**
     * construct an integer array with a given initial size
     */
    public SerializableSparseArray(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * serialize child variables
     *
     * @param out output stream
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Each entry is written as a {key, value} pair in ascending key order. Every value must be
        // Serializable, or writing fails.
        Object[] values = new Object[this.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Object[]{this.keyAt(i), this.valueAt(i)};
        }
        out.writeObject(values);
    }

    /**
     * read a serialized object
     *
     * @param in input stream of the serialized object
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // SparseArray is not Serializable, so its no-argument constructor has already set up empty
        // storage before this runs.
        Object[] values = (Object[]) in.readObject();
        for (Object value : values) {
            Object[] item = (Object[]) value;
            // Keys arrive in ascending order, so append only adds at the end instead of searching.
            this.append((Integer) item[0], (E) item[1]);
        }
    }
}
