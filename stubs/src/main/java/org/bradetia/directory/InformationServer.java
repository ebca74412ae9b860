package org.bradetia.directory;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;

/**
 * Stand-in for the information server: a connection to the directory. There is no server process;
 * the "server" is the embedded {@link InformationDirectory} in a folder on this machine, named by
 * a {@code file:} URI. Connecting to any other address fails with a {@link DirectoryException}
 * that says the address cannot be reached. Sign-in is not rebuilt: the user name is only recorded
 * and the password is not checked.
 */
public class InformationServer {

    private static final Logger log = Logger.getLogger(InformationServer.class);

    private final URI uri;
    private final String userId;
    private final InformationDirectory directory;

    private InformationServer(URI uri, String userId, InformationDirectory directory) {
        this.uri = uri;
        this.userId = userId;
        this.directory = directory;
    }

    /**
     * Connects to the information server at the URI and makes the connection the current one
     * (see {@link ConnectionManager}).
     *
     * @param uri      a {@code file:} URI of a directory folder on this machine
     * @param user     the user name (recorded, not checked)
     * @param password the password (not checked; may be null)
     * @return the directory of the server
     * @throws DirectoryException if the server cannot be reached at the URI
     */
    public static InformationDirectory connect(URI uri, String user, char[] password) {
        File folder = InformationDirectory.toFolder(uri);
        if (!folder.isDirectory())
            throw new DirectoryException("cannot reach information server " + uri + ": there is no directory folder " + folder.getAbsolutePath());
        InformationServer connection = new InformationServer(uri, user, InformationDirectory.open(folder));
        ConnectionManager.getInstance().setCurrentConnection(connection);
        log.info("connected to information server " + uri + ((user == null) ? "" : " as " + user));
        return connection.directory;
    }

    /**
     * @return the user name given on connecting (may be null)
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the project of this connection's directory that was opened last (by
     *         {@code ObjectManager.getInstance(project)})
     * @throws NoEntryFoundException if no project of the directory is open
     */
    public Project getCurrentProject() {
        List<Project> open = ConnectionManager.getInstance().getActiveProjects();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).getInfoDir() == directory)
                return open.get(i);
        }
        throw new NoEntryFoundException("no project is open on information server " + uri);
    }

    /**
     * @return the product context of the current project
     * @throws NoEntryFoundException if no project is open or the project has no product
     */
    public Product getCurrentProduct() {
        Project project = getCurrentProject();
        Product product = project.getProductContext();
        if (product == null)
            throw new NoEntryFoundException("project " + project.getCommonName() + " has no product");
        return product;
    }

    @Override
    public String toString() {
        return "InformationServer[" + uri + ((userId == null) ? "" : ", user " + userId) + "]";
    }
}
