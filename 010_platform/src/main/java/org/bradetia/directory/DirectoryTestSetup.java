package org.bradetia.directory;

import java.net.URI;

import org.apache.log4j.Logger;
import org.bradetia.directory.memory.InformationDirectoryMemory;
import org.bradetia.directory.schema.Project;

/**
 * Sets up a directory with a test project for a test class: the directory is
 * {@code ldap://localhost/o=<test class>} (MEMORY provider by default).
 */
public class DirectoryTestSetup
{
    private static final Logger log = Logger.getLogger(DirectoryTestSetup.class);

    private final Class<?> testClass;
    private InformationServer.Provider provider = InformationServer.Provider.MEMORY;
    private final URI serverURI;
    private boolean clearIS;
    private boolean keepIS;
    private boolean dumpDB;
    private String projectName = "Test";
    private InformationDirectory infoDir;
    private Project project;

    public DirectoryTestSetup(Class<?> testClass)
    {
        this.testClass = testClass;
        this.serverURI = URI.create("ldap://localhost/o=" + testClass.getSimpleName());
    }

    public void setDBProvider(InformationServer.Provider provider)
    {
        this.provider = provider;
    }

    /** Whether the directory is emptied before the test (MEMORY provider only). */
    public void setClearIS(boolean clearIS)
    {
        this.clearIS = clearIS;
    }

    /** Whether the directory content is kept at tear down. */
    public void setKeepIS(boolean keepIS)
    {
        this.keepIS = keepIS;
    }

    /** Whether the directory content is logged at tear down. */
    public void setDumpDB(boolean dumpDB)
    {
        this.dumpDB = dumpDB;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    /** Connects the directory and finds or creates the test project. */
    public void setUp() throws Exception
    {
        // Connects as the current OS user with an empty password.
        infoDir = InformationServer.connect(serverURI, System.getProperty("user.name"), new char[0], provider);
        // With a provider other than MEMORY, clearIS throws IllegalStateException after
        // connecting.
        if (clearIS)
        {
            memoryDirectory().clear();
        }
        // An existing project of that name is reused, so tests share its content unless the
        // directory is cleared.
        project = infoDir.lookupProjectByName(projectName);
        if (project == null)
        {
            project = infoDir.createProject(infoDir.getBaseEntry(), projectName, "test project of " + testClass.getName());
        }
        log.info("test setup for " + testClass.getSimpleName() + ": project " + projectName + " in " + serverURI);
    }

    private InformationDirectoryMemory memoryDirectory()
    {
        if (!(infoDir instanceof InformationDirectoryMemory))
        {
            throw new IllegalStateException("only a " + InformationServer.Provider.MEMORY + " directory can be cleared");
        }
        return (InformationDirectoryMemory) infoDir;
    }

    /** @throws IllegalStateException before setUp */
    public Project getProject()
    {
        // project stays null until setUp has run.
        if (project == null)
        {
            throw new IllegalStateException("DirectoryTestSetup of " + testClass.getSimpleName() + " is not set up");
        }
        return project;
    }
}
