/*
 * Command-line tool that parses its options into this object's fields with JCommander, builds an
 * Oracle data source and has a MetaModelCacheService build a cache for one schema. Control runs
 * from main to run. run creates the cache in one of three ways, chosen by the updatedViews and
 * exceptedViews options. It then blocks on a ".lock" file, optionally exports the cache, stops the
 * service and writes a ".finish" file. Outside processes can watch these two files in the working
 * directory to follow progress. The static data source must be set by run before getConnection is
 * used.
 */
package ru.fentetec.platform.core.metamodel.cache.starter;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import ru.fentetec.platform.core.metamodel.cache.MetaModelCacheService;

public class CacheStarter {

    private static final Logger LOGGER = LogManager.getLogger(CacheStarter.class);

    @Parameter(names = { "-url", "--url" }, description = "URL", required = false)
    public String url;

    @Parameter(names = { "-h", "--host" }, description = "Host name with port number (e.g. abc.org:1234)", required = false)
    public String host;

    @Parameter(names = { "-d", "--database" }, description = "Oracle URL", required = true)
    public String database;

    @Parameter(names = { "-u", "--user" }, description = "Oracle User", required = true)
    public String user;

    @Parameter(names = { "-p", "--password" }, description = "Oracle Password", required = true, password = true)
    public String password;

    @Parameter(names = { "-w", "--working-path" }, description = "Ignite working directory", required = false)
    public String workingPath;

    @Parameter(names = { "-m", "--metamodel" }, description = "Metamodel file", required = false)
    public String metamodelFile;

    @Parameter(names = { "-updatedViews" }, description = "File with identifiers of updated views", required = false)
    public String updatedViews;

    @Parameter(names = { "-exceptedViews" }, description = "File with identifiers of excepted views", required = false)
    public String exceptedViews;

    /**
     * Set only in run; until then it is null and getConnection would throw NullPointerException.
     */
    private static DataSource dataSource;

    public static void main(String[] args) {
        CacheStarter cacheStarter = new CacheStarter();
        JCommander.newBuilder().addObject(cacheStarter).build().parse(args);
        cacheStarter.run();
    }

    private void run() {
        LOGGER.info("START: " + database);
        long time = System.currentTimeMillis();
        try {
            OracleDataSource ds = new OracleDataSource();
            // An explicit url wins; otherwise host "abc.org:1234" and database "ORCL" give
            // "jdbc:oracle:thin:@abc.org:1234:ORCL".
            if (url != null) {
                ds.setURL(url);
            } else {
                ds.setURL("jdbc:oracle:thin:@" + host + ":" + database);
            }
            ds.setUser(user);
            ds.setPassword(password);
            dataSource = ds;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return;
        }
        MetaModelCacheService service = null;

        String currentDirectory = System.getProperty("user.dir");
        try {
            service = new MetaModelCacheService(workingPath, false);
            service.run();
            // The database option also names the schema, upper-cased, so "orcl" becomes "ORCL".
            String schema = database.toUpperCase();
            // updatedViews takes precedence over exceptedViews. This branch also needs
            // metamodelFile, since new File(null) throws.
            if(updatedViews != null) {
                try (Connection cn = getConnection()) {
                    String metamodelPath = new File(metamodelFile).getAbsolutePath();
                    String updatedViewsPath = new File(updatedViews).getAbsolutePath();
                    service.createCache(schema, cn, metamodelPath, updatedViewsPath);
                } catch (Exception e) {
                    // Wrapping in an unchecked exception sends any failure to the outer handler,
                    // which logs it and exits with status 1.
                    throw new RuntimeException(e);
                }
            }
            else {
                try (Connection cn = getConnection()) {
                    if (exceptedViews != null && !exceptedViews.isEmpty()) {
                        String exceptViewsPath = new File(exceptedViews).getAbsolutePath();
                        service.createCache(schema, exceptViewsPath, cn);
                    } else {
                        service.createCache(schema, cn);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Blocks after the cache is built and before export, until the .lock file is removed
            // externally or the wait times out.
            lockWait(currentDirectory);
            exportCache(service, schema);
        } catch (Throwable tr) {
            LOGGER.error(tr.getMessage(), tr);
            // System.exit does not return, so the finally block below does not run on this path:
            // the service is not stopped and no .finish file is written.
            System.exit(1);
        } finally {
            if (service != null) {
                service.stop();
            }
            finish(currentDirectory, time);
        }
    }

    private void exportCache(MetaModelCacheService service, String schema) {
        // Strings.isEmpty treats null and "" alike, so export runs only when a metamodel file was
        // given.
        if (!Strings.isEmpty(metamodelFile)) {
            LOGGER.info("START export cache");
            String metamodelPath = new File(metamodelFile).getAbsolutePath();
            service.exportCache(schema, metamodelPath);
            LOGGER.info("END export cache");
        }
    }

    private void lockWait(String currentDirectory) throws IOException, InterruptedException {
        String lockFileName = ".lock";
        File file = new File(currentDirectory + File.separator + lockFileName);
        // createNewFile returns false if .lock already exists, for example one left from an
        // earlier run, and that ends the process with status 1.
        if(file.createNewFile()) {
            LOGGER.info("Waiting stop command...");
            WaitUntil waitUntil = new WaitUntil();
            // Polls once a second until the file is deleted or the WaitUntil limit passes.
            while (file.exists() && !waitUntil.passed()) {
                Thread.sleep(1000);
            }
            LOGGER.info("Stop waiting stop command.");

            // A file still present means the loop ended on the time limit rather than on deletion.
            if (file.exists()) {
                LOGGER.error("Error while waiting stop command. Wait timed out.");
                System.exit(1);
            }
        } else {
            LOGGER.error(String.format("Error while creating %s state file.", lockFileName));
            System.exit(1);
        }
    }

    private void finish(String currentDirectory, long time) {
        String finishFileName = ".finish";
        File file = new File(currentDirectory + File.separator + finishFileName);
        try {
            // A .finish file that already exists is only logged, not treated as fatal.
            if(file.createNewFile()) {
                // Elapsed milliseconds times 0.001 gives seconds, so 12500 ms is logged as 12.5s.
                LOGGER.info("FINISH: " + (System.currentTimeMillis() - time) * 0.001 + "s");
            } else {
                LOGGER.error(String.format("Error while creating %s state file.", finishFileName));
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Turns SQLException into RuntimeException; the callers in run close each connection through
     * try-with-resources.
     */
    private static Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
