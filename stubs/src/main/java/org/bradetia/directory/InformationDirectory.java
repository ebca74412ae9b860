package org.bradetia.directory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;

/**
 * Stand-in for the information server: the embedded directory, a folder on this machine addressed
 * by a {@code file:} URI (a URI without scheme is taken as a path, relative to the working
 * folder). Layout of the folder:
 * <pre>
 * organizations/&lt;name&gt;.xml          organization entries ({@link Organization}, JAXB XML)
 * projects/&lt;name&gt;.xml               project entries ({@link Project}, JAXB XML)
 * store/&lt;RCID&gt;/...                   the objects of the context with that RCID (see ObjectManager)
 * events/&lt;RCID&gt;/&lt;category&gt;.xml     the event logs of that context ({@link EventLog})
 * </pre>
 * Entries are found by their {@code name} attribute; the file name does not matter.
 */
public class InformationDirectory {

    private static final Logger log = Logger.getLogger(InformationDirectory.class);

    /** one directory per folder */
    private static final Map<File, InformationDirectory> BASES = new ConcurrentHashMap<>();

    private static JAXBContext entryContext;

    private final File folder;
    private final Map<String, Organization> organizations = new ConcurrentHashMap<>();
    private final Map<String, Project> projects = new ConcurrentHashMap<>();
    private final Map<String, EventLog> eventLogs = new ConcurrentHashMap<>();
    private final DirectoryEntry baseEntry;
    private final EntryFactory entryFactory = new EntryFactory();

    private InformationDirectory(File folder) {
        this.folder = folder;
        this.baseEntry = new DirectoryEntry(folder.getName());
        this.baseEntry.setInfoDir(this);
    }

    /**
     * Opens the embedded directory in the folder the URI names, without credentials.
     *
     * @throws NoEntryFoundException if the URI names no folder on this machine
     */
    public static InformationDirectory lookupBase(URI uri) {
        File folder = toFolder(uri);
        if (!folder.isDirectory())
            throw new NoEntryFoundException("no information directory at " + uri + ": " + folder + " is not a folder");
        return open(folder);
    }

    static InformationDirectory open(File folder) {
        File key;
        try {
            key = folder.getCanonicalFile();
        } catch (IOException ex) {
            key = folder.getAbsoluteFile();
        }
        return BASES.computeIfAbsent(key, f -> {
            log.info("opening information directory " + f);
            return new InformationDirectory(f);
        });
    }

    /**
     * @return the folder a {@code file:} URI (or a URI without scheme, taken as a path) names
     * @throws DirectoryException for any other URI
     */
    static File toFolder(URI uri) {
        Objects.requireNonNull(uri, "uri");
        if (uri.getScheme() == null)
            return new File(uri.getPath());
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            if (uri.isOpaque()) // file:relative/path
                return new File(uri.getSchemeSpecificPart());
            if ((uri.getAuthority() != null) && !uri.getAuthority().isEmpty() && !"localhost".equalsIgnoreCase(uri.getAuthority()))
                throw new DirectoryException("cannot reach information server " + uri + ": a file: URI must name a folder on this machine, not on host " + uri.getAuthority());
            return new File(uri.getPath());
        }
        throw new DirectoryException("cannot reach information server " + uri + ": only a directory folder on this machine, given as a file: URI, can be opened");
    }

    /**
     * @return the root entry of the directory (named like the folder); organizations and projects are
     *         below it
     */
    public DirectoryEntry getBaseEntry() {
        return baseEntry;
    }

    /**
     * @return the factory that makes new entries in this directory
     */
    public EntryFactory getEntryFactory() {
        return entryFactory;
    }

    /**
     * Makes new organization and project entries: each is written to its file at once.
     */
    public final class EntryFactory {

        private EntryFactory() {
        }

        /**
         * @param parent the entry to put the organization under (only the base entry is possible)
         * @throws DirectoryException if an organization of that name exists or it cannot be written
         */
        public Organization newOrganization(DirectoryEntry parent, String name, String description) {
            checkParent(parent);
            if (getOrganizationByName(name) != null)
                throw new DirectoryException("organization " + name + " exists already in " + InformationDirectory.this);
            Organization org = new Organization(name, description);
            writeEntry(org, "organizations");
            ((DirectoryEntry) org).setInfoDir(InformationDirectory.this);
            organizations.put(name, org);
            return org;
        }

        /**
         * @param parent the entry to put the project under (only the base entry is possible)
         * @throws DirectoryException if a project of that name exists or it cannot be written
         */
        public Project newProject(DirectoryEntry parent, String name, String description) {
            checkParent(parent);
            if (getProjectByName(name) != null)
                throw new DirectoryException("project " + name + " exists already in " + InformationDirectory.this);
            Project project = new Project(name, description);
            writeEntry(project, "projects");
            ((DirectoryEntry) project).setInfoDir(InformationDirectory.this);
            projects.put(name, project);
            return project;
        }

        private void checkParent(DirectoryEntry parent) {
            if ((parent != null) && (parent != baseEntry))
                throw new DirectoryException("entries can only be made below the base entry of " + InformationDirectory.this + ", not below " + parent);
        }
    }

    private void writeEntry(DirectoryEntry entry, String subFolder) {
        if ((entry.getCommonName() == null) || entry.getCommonName().isEmpty())
            throw new DirectoryException("a directory entry needs a name");
        File dir = new File(folder, subFolder);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new DirectoryException("cannot create folder " + dir);
        File f = new File(dir, fileName(entry.getCommonName()) + ".xml");
        try {
            javax.xml.bind.Marshaller m = entryContext().createMarshaller();
            m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(entry, f);
        } catch (JAXBException ex) {
            throw new DirectoryException("cannot write directory entry " + f + ": " + ex, ex);
        }
    }

    /**
     * @return the organization entry with that name, null if there is none
     * @throws DirectoryException if an entry file cannot be read
     */
    public Organization getOrganizationByName(String name) {
        return findEntry(organizations, "organizations", Organization.class, name);
    }

    /**
     * @return the project entry with that name, null if there is none
     * @throws DirectoryException if an entry file cannot be read
     */
    public Project getProjectByName(String name) {
        return findEntry(projects, "projects", Project.class, name);
    }

    /**
     * @return all project entries of the directory, ordered by name
     */
    public List<Project> getProjects() {
        List<Project> result = new ArrayList<>();
        for (File f : entryFiles("projects")) {
            Project p = readEntry(f, Project.class);
            result.add(findEntry(projects, "projects", Project.class, p.getCommonName()));
        }
        result.sort((a, b) -> a.getCommonName().compareTo(b.getCommonName()));
        return result;
    }

    /**
     * @return the folder that holds the objects of the context
     */
    public File getStoreFolder(Context context) {
        return new File(new File(folder, "store"), fileName(context.getRCID()));
    }

    /**
     * @return the event category of that name in the context, null if the context has no log for it
     */
    public EventCategory getEventCategory(Context context, String name) {
        EventLog log = findEventLog(context, name);
        return (log == null) ? null : log.getCategory();
    }

    /**
     * Creates an event category in the context (with an empty log), unless it exists.
     *
     * @param stateNames the state names of the category; empty allows any name
     * @return the (new or existing) category
     */
    public EventCategory createEventCategory(Context context, String name, List<String> stateNames) {
        EventCategory category = getEventCategory(context, name);
        if (category == null)
            category = getEventLog(context, new EventCategory(name, stateNames)).getCategory();
        return category;
    }

    /**
     * @return the log of the category in the context; a new log is created (empty, written on its
     *         first change) if there is none
     */
    public EventLog getEventLog(Context context, EventCategory category) {
        EventLog log = findEventLog(context, category.getName());
        if (log == null) {
            log = eventLogs.computeIfAbsent(eventLogKey(context, category.getName()), k -> EventLog.open(eventLogFile(context, category.getName()), category));
        }
        return log;
    }

    private EventLog findEventLog(Context context, String name) {
        String key = eventLogKey(context, name);
        EventLog log = eventLogs.get(key);
        if (log == null) {
            File f = eventLogFile(context, name);
            if (f.isFile()) {
                log = EventLog.open(f, null);
                EventLog prev = eventLogs.putIfAbsent(key, log);
                if (prev != null)
                    log = prev;
            }
        }
        return log;
    }

    private static String eventLogKey(Context context, String name) {
        return context.getRCID() + "/" + name;
    }

    private File eventLogFile(Context context, String name) {
        return new File(new File(new File(folder, "events"), fileName(context.getRCID())), fileName(name) + ".xml");
    }

    /**
     * @return a file name for a name: characters other than letters, digits, '-', '_' and '.' are
     *         written as '%' and two hex digits per UTF-8 byte
     */
    public static String fileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '-') || (c == '_') || ((c == '.') && (sb.length() > 0)))
                sb.append(c);
            else
                sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private <E extends DirectoryEntry> E findEntry(Map<String, E> cache, String subFolder, Class<E> type, String name) {
        if (name == null)
            return null;
        E entry = cache.get(name);
        if (entry != null)
            return entry;
        for (File f : entryFiles(subFolder)) {
            E e = readEntry(f, type);
            if (name.equals(e.getCommonName())) {
                e.setInfoDir(this);
                E prev = cache.putIfAbsent(name, e);
                return (prev == null) ? e : prev;
            }
        }
        return null;
    }

    private List<File> entryFiles(String subFolder) {
        File[] files = new File(folder, subFolder).listFiles((dir, n) -> n.endsWith(".xml"));
        if (files == null)
            return new ArrayList<>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static synchronized JAXBContext entryContext() throws JAXBException {
        if (entryContext == null)
            entryContext = JAXBContext.newInstance(Organization.class, Project.class);
        return entryContext;
    }

    private static <E extends DirectoryEntry> E readEntry(File f, Class<E> type) {
        Object o;
        try {
            o = entryContext().createUnmarshaller().unmarshal(f);
        } catch (JAXBException ex) {
            throw new DirectoryException("cannot read directory entry " + f + ": " + ex, ex);
        }
        if (!type.isInstance(o))
            throw new DirectoryException("directory entry " + f + " is no " + type.getSimpleName());
        E e = type.cast(o);
        if ((e.getCommonName() == null) || e.getCommonName().isEmpty())
            throw new DirectoryException("directory entry " + f + " has no name");
        return e;
    }

    @Override
    public String toString() {
        return "InformationDirectory[" + folder + "]";
    }
}
