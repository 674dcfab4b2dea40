/*
 * Checks that a SerializableSparseArray written with Java object serialization and read back keeps
 * its size, its key-to-value mapping and its ascending key order; Robolectric runs the test on the
 * JVM with a plain Application.
 */
package com.soldelin.sdm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerializableSparseArrayTest {

    @Test
    public void survivesSerializationWithKeysInOrder() throws Exception {
        SerializableSparseArray<String> array = new SerializableSparseArray<>();
        // The keys are put in out of order and include a negative one, so the assertions below
        // expect the index order -2, 7, 30 after the round trip.
        array.put(30, "c");
        array.put(-2, "a");
        array.put(7, "b");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(array);
        @SuppressWarnings("unchecked")
        SerializableSparseArray<String> copy = (SerializableSparseArray<String>)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(3, copy.size());
        assertEquals(-2, copy.keyAt(0));
        assertEquals("a", copy.get(-2));
        assertEquals("b", copy.get(7));
        assertEquals("c", copy.valueAt(2));
    }
}
