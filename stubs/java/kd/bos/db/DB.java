// Stand-in for the platform's database access: JDBC (H2 by default) with values bound as parameters.
// Inside a transaction a statement runs on that transaction's connection for the route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;

public class DB {

    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static Connection connect(String routeKey) throws SQLException {
        String url = System.getProperty("db.url." + routeKey, "jdbc:h2:mem:" + routeKey
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:kdtx.sql'");
        return DriverManager.getConnection(url);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, params, PreparedStatement::executeUpdate);
    }

    private interface Statement<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(DBRoute route, String sql, Object[] params, Statement<T> statement) {
        Matcher top = TOP.matcher(sql);
        if (top.matches()) {
            sql = "SELECT " + top.group(3) + " OFFSET " + top.group(2) + " ROWS FETCH NEXT " + top.group(1) + " ROWS ONLY";
        }
        try {
            if (TX.inTX()) {
                return run(TX.__getTXContext().getConnection(route.getRouteKey()), sql, params, statement);
            }
            try (Connection connection = connect(route.getRouteKey())) {
                return run(connection, sql, params, statement);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static <T> T run(Connection connection, String sql, Object[] params, Statement<T> statement) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return statement.run(ps);
        }
    }
}
