/*
 * Runs CacheStarter.main end to end against an in-memory HSQLDB database served on port 9001 as
 * db1, holding schema DB1 with one table and two views. Each run starts a helper thread that waits
 * for .lock to appear and deletes it. It then checks that .finish exists and reads back the
 * exported metamodel file. All tests share these files in the working directory, so each test
 * writes the inputs it depends on itself.
 */
package ru.fentetec.platform.core.metamodel.cache.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.ParameterException;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheStarterTest {

    private static final Path LOCK = Path.of(".lock");

    private static final Path FINISH = Path.of(".finish");

    private static final Path METAMODEL = Path.of("metamodel.properties");

    /**
     * The schema is built through the in-process mem: URL, and the server serves the same database
     * as db1, so main, given host localhost:9001 and database db1, sees these views.
     */
    @BeforeAll
    static void startDatabase() throws Exception {
        Server server = new Server();
        server.setDatabaseName(0, "db1");
        server.setDatabasePath(0, "mem:db1");
        server.setPort(9001);
        server.setSilent(true);
        server.start();
        try (Connection cn = DriverManager.getConnection("jdbc:hsqldb:mem:db1", "SA", "");
                Statement st = cn.createStatement()) {
            st.execute("CREATE SCHEMA DB1");
            st.execute("CREATE TABLE DB1.ITEM (ID INTEGER, NAME VARCHAR(50))");
            st.execute("CREATE VIEW DB1.NAMES AS SELECT ID, NAME FROM DB1.ITEM");
            st.execute("CREATE VIEW DB1.IDS AS SELECT ID FROM DB1.ITEM");
        }
    }

    /** Runs main, deleting .lock once it appears as the stop command does, and reads the metamodel file. */
    private static Properties run(String... options) throws Exception {
        // Clears a marker left by an earlier run, so that the assertion below proves this run
        // created it.
        Files.deleteIfExists(FINISH);
        Future<?> stop = Executors.newSingleThreadExecutor().submit(() -> {
            // deleteIfExists returns false until the file exists, so the loop polls every 100 ms
            // and stops at the first successful delete.
            while (!Files.deleteIfExists(LOCK)) {
                Thread.sleep(100);
            }
            return null;
        });
        CacheStarter.main(Stream.concat(Stream.of("-h", "localhost:9001", "-d", "db1", "-u", "SA", "-p", "", "-w", "ignite",
                "-m", METAMODEL.toString()), Stream.of(options)).toArray(String[]::new));
        // Waits for the lock to be deleted and rethrows any failure from the polling thread before
        // the results are checked.
        stop.get();
        assertTrue(Files.exists(FINISH));
        Properties metamodel = new Properties();
        try (Reader reader = Files.newBufferedReader(METAMODEL)) {
            metamodel.load(reader);
        }
        return metamodel;
    }

    @Test
    void missingRequiredOptionFailsTheParse() {
        // Required options are missing, so main throws during argument parsing.
        assertThrows(ParameterException.class, () -> CacheStarter.main(new String[] { "-d", "db1", "-u", "SA" }));
    }

    @Test
    void buildsEveryViewOfTheSchema() throws Exception {
        // TYPE_NAME reports VARCHAR(50) as plain VARCHAR, without the length, and the columns
        // appear in their position order.
        assertEquals(Map.of("NAMES", "ID INTEGER,NAME VARCHAR", "IDS", "ID INTEGER"), run());
    }

    @Test
    void leavesOutExceptedViews() throws Exception {
        Files.writeString(Path.of("excepted.txt"), "IDS\n");
        // The excepted file lists one view per line; IDS is never read, so only NAMES is exported.
        assertEquals(Map.of("NAMES", "ID INTEGER,NAME VARCHAR"), run("-exceptedViews", "excepted.txt"));
    }

    @Test
    void updatesOnlyListedViews() throws Exception {
        Files.writeString(METAMODEL, "NAMES=OLD INTEGER\nIDS=OLD INTEGER\nDROPPED=OLD INTEGER\n");
        Files.writeString(Path.of("updated.txt"), "IDS\nDROPPED\n");
        // DROPPED is listed but not present in DB1, so it is removed and not reread; NAMES is not
        // listed, so it keeps its old value from the file.
        assertEquals(Map.of("NAMES", "OLD INTEGER", "IDS", "ID INTEGER"), run("-updatedViews", "updated.txt"));
    }
}
