package org.bradetia.directory;

import java.util.ArrayList;
import java.util.List;

import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;

/**
 * Stand-in for the information server: keeps the current connection
 * ({@link InformationServer#connect}) and tells which organizations and projects are open (have an
 * ObjectManager).
 */
public final class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private volatile InformationServer currentConnection;

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the connection made last
     * @throws NoSuchConnectionException if no connection was made
     */
    public InformationServer getCurrentConnection() throws NoSuchConnectionException {
        InformationServer c = currentConnection;
        if (c == null)
            throw new NoSuchConnectionException("no connection to an information server is open");
        return c;
    }

    void setCurrentConnection(InformationServer connection) {
        this.currentConnection = connection;
    }

    /**
     * @return the organizations that have an open ObjectManager, in the order they were opened
     */
    public List<Organization> getActiveOrganizations() {
        List<Organization> result = new ArrayList<>();
        for (ObjectManager om : ObjectManager.getAllOpenInstances(Organization.class))
            result.add((Organization) om.getContext());
        return result;
    }

    /**
     * @return the projects that have an open ObjectManager, in the order they were opened
     */
    public List<Project> getActiveProjects() {
        List<Project> result = new ArrayList<>();
        for (ObjectManager om : ObjectManager.getAllOpenInstances(Project.class))
            result.add((Project) om.getContext());
        return result;
    }
}
