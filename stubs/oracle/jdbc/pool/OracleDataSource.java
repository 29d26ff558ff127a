// Stand-in for Oracle's JDBC data source (no Oracle server can be had here): it hands connections to an
// HSQLDB server, turning jdbc:oracle:thin:@HOST:PORT:DB into jdbc:hsqldb:hsql://HOST:PORT/DB.
package oracle.jdbc.pool;

import org.hsqldb.jdbc.JDBCDataSource;

public class OracleDataSource extends JDBCDataSource {

    @Override
    public void setURL(String url) {
        super.setURL(url.replaceFirst("^jdbc:oracle:thin:@(.+):([^:]+)$", "jdbc:hsqldb:hsql://$1/$2"));
    }
}
