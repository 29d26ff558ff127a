/*
 * Reads each view's columns from a schema through JDBC metadata and keeps them in an Ignite cache
 * named after the schema. It can also write that cache out as a properties file or load it back.
 * Call run first and stop last, because every cache access goes through the Ignite instance that
 * run starts. The three createCache variants differ only in which views readViews rereads: all of
 * them, all except a listed set, or only a listed set after the rest has been restored from an
 * earlier export.
 */
package ru.fentetec.platform.core.metamodel.cache;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;

/** The metamodel cache of a schema, named after it: each view to its columns, e.g. "ID INTEGER,NAME VARCHAR". */
public class MetaModelCacheService {

    /**
     * Directory for Ignite's work files; when null, Ignite keeps its own default, otherwise the
     * path is made absolute before it is handed over.
     */
    private final String workingPath;

    /**
     * Passed to Ignite: true starts a client node, which joins an existing cluster rather than
     * acting as a server node.
     */
    private final boolean clientMode;

    /**
     * Null until run is called, so stop or any cache access before that throws
     * NullPointerException.
     */
    private Ignite ignite;

    public MetaModelCacheService(String workingPath, boolean clientMode) {
        this.workingPath = workingPath;
        this.clientMode = clientMode;
    }

    public void run() {
        IgniteConfiguration configuration = new IgniteConfiguration().setClientMode(clientMode);
        if (workingPath != null) {
            configuration.setWorkDirectory(new File(workingPath).getAbsolutePath());
        }
        ignite = Ignition.start(configuration);
    }

    public void stop() {
        ignite.close();
    }

    public void createCache(String schema, Connection cn) throws SQLException {
        readViews(schema, cn, view -> true);
    }

    public void createCache(String schema, String exceptViewsPath, Connection cn) throws SQLException, IOException {
        Set<String> exceptedViews = readLines(exceptViewsPath);
        readViews(schema, cn, view -> !exceptedViews.contains(view));
    }

    /**
     * Restores every view from the exported file, then drops the listed views and rereads only
     * those; a listed view that no longer exists in the schema ends up removed rather than kept
     * with stale columns.
     */
    public void createCache(String schema, Connection cn, String metamodelPath, String updatedViewsPath)
            throws SQLException, IOException {
        Properties metamodel = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(metamodelPath))) {
            metamodel.load(reader);
        }
        IgniteCache<String, String> cache = cache(schema);
        metamodel.stringPropertyNames().forEach(view -> cache.put(view, metamodel.getProperty(view)));
        Set<String> updatedViews = readLines(updatedViewsPath);
        // Removal has to come before rereading, because readViews only puts the views it finds and
        // would leave an entry for a dropped view untouched.
        cache.removeAll(updatedViews);
        readViews(schema, cn, updatedViews::contains);
    }

    public void exportCache(String schema, String metamodelPath) {
        Properties metamodel = new Properties();
        cache(schema).forEach(entry -> metamodel.setProperty(entry.getKey(), entry.getValue()));
        try (Writer writer = Files.newBufferedWriter(Path.of(metamodelPath))) {
            // The schema name becomes the header comment of the file; Properties keeps no order,
            // so the line order in the file need not match the cache.
            metamodel.store(writer, schema);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private IgniteCache<String, String> cache(String schema) {
        return ignite.getOrCreateCache(schema);
    }

    private void readViews(String schema, Connection cn, Predicate<String> filter) throws SQLException {
        DatabaseMetaData metaData = cn.getMetaData();
        Map<String, StringJoiner> views = new LinkedHashMap<>();
        // Views are gathered first so that column rows of plain tables and of filtered-out views
        // can be dropped below by a null map lookup.
        try (ResultSet rs = metaData.getTables(null, schema, "%", new String[] { "VIEW" })) {
            while (rs.next()) {
                String view = rs.getString("TABLE_NAME");
                if (filter.test(view)) {
                    views.put(view, new StringJoiner(","));
                }
            }
        }
        // Columns come ordered by table name and position.
        try (ResultSet rs = metaData.getColumns(null, schema, "%", "%")) {
            while (rs.next()) {
                // For example, with views NAMES and IDS, a row for table ITEM finds no joiner and
                // is skipped, while the rows for NAMES add "ID INTEGER" and then "NAME VARCHAR".
                StringJoiner columns = views.get(rs.getString("TABLE_NAME"));
                if (columns != null) {
                    columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
                }
            }
        }
        IgniteCache<String, String> cache = cache(schema);
        // Each put overwrites its key; views already in the cache that were not read here keep
        // their entries.
        views.forEach((view, columns) -> cache.put(view, columns.toString()));
    }

    private static Set<String> readLines(String path) throws IOException {
        return new HashSet<>(Files.readAllLines(Path.of(path)));
    }
}
