package net.rehacktive.waspdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stands in for the WaspDb library's hash (net.rehacktive.waspdb), which no registry here serves:
 * a map of Serializable keys and values, written to its file on every change and read back when
 * it is opened. Values are kept serialized, so each read hands out a copy.
 */
public class WaspHash {
    private final File file;
    private LinkedHashMap<Object, byte[]> values = new LinkedHashMap<>();

    WaspHash(File file) {
        this.file = file;
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                values = (LinkedHashMap<Object, byte[]>) read(in);
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public synchronized Object get(Object key) {
        byte[] value = values.get(key);
        return value != null ? fromBytes(value) : null;
    }

    public synchronized boolean put(Object key, Object value) {
        values.put(key, toBytes(value));
        write();
        return true;
    }

    public synchronized boolean remove(Object key) {
        boolean removed = values.remove(key) != null;
        write();
        return removed;
    }

    public synchronized List getAllValues() {
        List result = new ArrayList();
        for (byte[] value : values.values()) {
            result.add(fromBytes(value));
        }
        return result;
    }

    /**
     * Removes every value.
     */
    public synchronized void flush() {
        values.clear();
        write();
    }

    private void write() {
        File parent = file.getParentFile();
        File temp = new File(parent, file.getName() + ".tmp");
        parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(toBytes(values));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Cannot write " + file);
        }
    }

    private static byte[] toBytes(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not storable: " + value, e);
        }
        return bytes.toByteArray();
    }

    private static Object fromBytes(byte[] value) {
        try {
            return read(new ByteArrayInputStream(value));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Classes are looked up where this class was loaded, which holds the app's classes.
     */
    private static Object read(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream objects = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, WaspHash.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        return objects.readObject();
    }
}
