/*
 * In-memory data of the API server stand-in (StubServer): named tables of JSON rows, each row
 * keyed by its "pk", which insert() hands out per table from 1 up.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Store {
    private final Map<String, TreeMap<Long, JSONObject>> tables = new HashMap<String, TreeMap<Long, JSONObject>>();
    private final Map<String, Long> nextPk = new HashMap<String, Long>();

    public interface Filter {
        boolean accept(JSONObject row);
    }

    /** Seconds since the epoch, as the API's ts fields are. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private TreeMap<Long, JSONObject> table(String name) {
        TreeMap<Long, JSONObject> table = tables.get(name);
        if (table == null) {
            table = new TreeMap<Long, JSONObject>();
            tables.put(name, table);
        }
        return table;
    }

    /** Stores the row under its "pk", giving it the next free one when it has none. */
    public synchronized JSONObject insert(String name, JSONObject row) {
        try {
            long pk = row.optLong("pk");
            Long next = nextPk.get(name);
            if (next == null) {
                next = 1L;
            }
            if (pk == 0) {
                pk = next;
                row.put("pk", pk);
            }
            nextPk.put(name, Math.max(next, pk + 1));
            table(name).put(pk, row);
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject get(String name, long pk) {
        return table(name).get(pk);
    }

    /** The row under pk, or a 404 answer saying missing. */
    public JSONObject row(String name, long pk, String missing) throws StubServer.ApiError {
        JSONObject row = get(name, pk);
        if (row == null) {
            throw new StubServer.ApiError(404, 404, missing);
        }
        return row;
    }

    /** The row under pk when it is the doctor's (its doctor_pk), or a 404 answer saying missing. */
    public JSONObject own(String name, long pk, long doctorPk, String missing) throws StubServer.ApiError {
        JSONObject row = get(name, pk);
        if (row == null || row.optLong("doctor_pk") != doctorPk) {
            throw new StubServer.ApiError(404, 404, missing);
        }
        return row;
    }

    public synchronized boolean delete(String name, long pk) {
        return table(name).remove(pk) != null;
    }

    public synchronized List<JSONObject> all(String name) {
        return new ArrayList<JSONObject>(table(name).values());
    }

    public synchronized List<JSONObject> where(String name, Filter filter) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : table(name).values()) {
            if (filter.accept(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public synchronized JSONObject first(String name, Filter filter) {
        for (JSONObject row : table(name).values()) {
            if (filter.accept(row)) {
                return row;
            }
        }
        return null;
    }

    /** Rows whose field equals the value (compared as text, so 5 and "5" match). */
    public List<JSONObject> where(String name, final String field, final Object value) {
        return where(name, new Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return String.valueOf(value).equals(row.optString(field, null));
            }
        });
    }

    public JSONObject first(String name, final String field, final Object value) {
        return first(name, new Filter() {
            @Override
            public boolean accept(JSONObject row) {
                return String.valueOf(value).equals(row.optString(field, null));
            }
        });
    }
}
