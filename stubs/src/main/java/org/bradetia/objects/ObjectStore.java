package org.bradetia.objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * Stand-in for the information server: the persistent objects of one context, kept in the folder
 * {@code store/<RCID>} of the directory. Every object set is one file,
 * {@code <type of its key object>/<name of its key object>.xml} (names written with
 * {@link InformationDirectory#fileName(String)}), holding the JAXB XML written by
 * {@link ObjectSet#save(java.io.OutputStream)}. Only the newest version of a key object is kept:
 * storing a set replaces the file of an older version.
 * <p>
 * To find and filter stored objects the store keeps an image of every file, read into a registry of
 * its own ({@code <RCID>@<folder>#persistent}); a file is read again when it changed on disk.
 */
final class ObjectStore {

    private static final Logger log = Logger.getLogger(ObjectStore.class);

    /** what is known about one file */
    static final class Entry {
        final File file;
        long modified;
        long length;
        ObjectSet image;
        POID<?> key;

        Entry(File file) {
            this.file = file;
        }

        /**
         * @return the non-proxy objects of the stored set
         */
        List<EarlyBoundObject> objects() {
            List<EarlyBoundObject> result = new ArrayList<>();
            for (EarlyBoundObject o : image.getContent()) {
                if (!o.isProxy())
                    result.add(o);
            }
            return result;
        }

        /**
         * @return the stored object that the POID matches (an exact match first), or null
         */
        EarlyBoundObject find(POID<?> poid) {
            EarlyBoundObject found = null;
            for (EarlyBoundObject o : objects()) {
                if (poid.equals(o.getPOID()))
                    return o;
                if ((found == null) && poid.matches(o.getPOID()))
                    found = o;
            }
            return found;
        }
    }

    private final File folder;
    private final String registryName;
    private ObjectSetRegistry images;
    private final Map<File, Entry> entries = new LinkedHashMap<>();

    ObjectStore(File folder, String rcid) {
        this.folder = folder;
        this.registryName = rcid + "@" + folder.getAbsolutePath();
    }

    /**
     * @return the name of the registry for the objects of this store in memory; the images are kept
     *         in the registry of that name + {@code #persistent}
     */
    String getRegistryName() {
        return registryName;
    }

    File getFolder() {
        return folder;
    }

    /**
     * Reads the files that are new or changed since the last call and forgets vanished ones.
     *
     * @return all entries
     */
    synchronized Collection<Entry> scan() {
        List<File> files = new ArrayList<>();
        File[] typeDirs = folder.listFiles(File::isDirectory);
        if (typeDirs != null) {
            for (File dir : typeDirs) {
                File[] fs = dir.listFiles((d, n) -> n.endsWith(".xml"));
                if (fs != null)
                    files.addAll(java.util.Arrays.asList(fs));
            }
        }
        entries.keySet().removeIf(f -> {
            if (!files.contains(f)) {
                dropImage(entries.get(f));
                return true;
            }
            return false;
        });
        for (File f : files) {
            Entry e = entries.computeIfAbsent(f, Entry::new);
            if ((e.image == null) || (e.modified != f.lastModified()) || (e.length != f.length()))
                readImage(e);
        }
        return new ArrayList<>(entries.values());
    }

    /**
     * @return the entry whose set holds an object the POID matches (exact match preferred), or null.
     *         A POID with a version that matches nothing is tried again without its version, as
     *         the store keeps only the newest version.
     */
    synchronized Entry find(POID<?> poid) {
        Collection<Entry> all = scan();
        Entry found = null;
        for (Entry e : all) {
            EarlyBoundObject o = e.find(poid);
            if (o != null) {
                if (poid.equals(o.getPOID()))
                    return e;
                if (found == null)
                    found = e;
            }
        }
        if ((found == null) && !poid.getVersion().isEmpty())
            return find(poid.maskVersion());
        return found;
    }

    /**
     * Reads the stored set of an entry into a registry (as a new set, with fresh objects).
     *
     * @throws DirectoryException if the file cannot be read
     */
    ObjectSet load(Entry e, ObjectSetRegistry registry) {
        try (InputStream in = new FileInputStream(e.file)) {
            return ObjectSet.load(registry, in);
        } catch (Exception ex) {
            throw new DirectoryException("cannot read stored objects " + e.file + ": " + ex, ex);
        }
    }

    /**
     * Writes an object set to the file of its key object (replacing an older version).
     *
     * @return the key POID the set was stored under
     * @throws DirectoryException if the set has no key or the file cannot be written
     */
    synchronized POID<?> write(ObjectSet os) {
        POID<?> key = keyOf(os);
        File file = fileFor(key);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new DirectoryException("cannot create folder " + dir);
        File tmp = new File(dir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            os.save(out);
        } catch (Exception ex) {
            tmp.delete();
            throw new DirectoryException("cannot store " + key + " in " + file + ": " + ex, ex);
        }
        try {
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            tmp.delete();
            throw new DirectoryException("cannot store " + key + " in " + file + ": " + ex, ex);
        }
        log.debug("stored " + key + " in " + file);
        Entry e = entries.computeIfAbsent(file, Entry::new);
        readImage(e);
        return key;
    }

    /**
     * Deletes the file of an entry.
     *
     * @throws DirectoryException if the file cannot be deleted
     */
    synchronized void delete(Entry e) {
        if (e.file.exists() && !e.file.delete())
            throw new DirectoryException("cannot delete stored objects " + e.file);
        log.debug("deleted " + e.key + " (" + e.file + ")");
        dropImage(entries.remove(e.file));
    }

    /**
     * @return the key POID of a set: its (first) key object, else its first object
     * @throws DirectoryException if the set is empty
     */
    static POID<?> keyOf(ObjectSet os) {
        for (BoundObjectInstance k : os.getKeySet())
            return k.getPOID();
        for (EarlyBoundObject o : os.getContent())
            return o.getPOID();
        throw new DirectoryException("object set " + os.getName() + " is empty and cannot be stored");
    }

    /**
     * @return the file for the key POID: {@code <type>/<name>.xml}
     */
    File fileFor(POID<?> key) {
        String type = key.getTypeName();
        type = type.substring(type.lastIndexOf('.') + 1);
        if (type.isEmpty() || key.getName().isEmpty())
            throw new DirectoryException("cannot store an object set under the incomplete POID " + key);
        return new File(new File(folder, InformationDirectory.fileName(type)), InformationDirectory.fileName(key.getName()) + ".xml");
    }

    private void readImage(Entry e) {
        dropImage(e);
        long modified = e.file.lastModified();
        long length = e.file.length();
        e.image = load(e, imageRegistry());
        e.modified = modified;
        e.length = length;
        e.key = keyOf(e.image);
    }

    private void dropImage(Entry e) {
        if ((e != null) && (e.image != null)) {
            try {
                e.image.remove();
            } catch (IllegalStateException ex) {
                // already removed
            }
            e.image = null;
        }
    }

    /**
     * @return the registry of the images; making it does not change the current registry
     */
    private ObjectSetRegistry imageRegistry() {
        if (images == null) {
            ObjectSetRegistry current = ObjectSetRegistry.getCurrentRegistry();
            images = ObjectSetRegistry.getInstance(registryName + "#persistent");
            if ((current != null) && (current != images))
                ObjectSetRegistry.getInstance(current.getName());
        }
        return images;
    }
}
