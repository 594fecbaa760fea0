// Stand-in for the platform's transaction context: one connection per route, opened on first use.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;

public class TXContext {

    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();

    private final Map<String, Connection> connections = new LinkedHashMap<>();

    final List<CommitListener> listeners = new ArrayList<>();

    boolean rollbackOnly;

    public long id() {
        return id;
    }

    public Connection getConnection(String routeKey) throws SQLException {
        Connection connection = connections.get(routeKey);
        if (connection == null) {
            connection = DB.connect(routeKey);
            connection.setAutoCommit(false);
            connections.put(routeKey, connection);
        }
        return connection;
    }

    void end() {
        TX.contexts.get().remove(this);
        boolean committed = !rollbackOnly;
        for (Connection connection : connections.values()) {
            try (connection) {
                if (committed) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        for (CommitListener listener : listeners) {
            if (committed) {
                listener.onCommitted();
            } else {
                listener.onRollbacked();
            }
        }
    }
}
