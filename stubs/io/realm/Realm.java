// Stand-in for Realm Java (io.realm), which cannot run on the JVM: a small in-memory store with only
// the members that this project calls. Objects are stored as they are handed in, not copied.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static Map<Class<?>, List<RealmObject>> store;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Starts an empty store. */
    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : store.getOrDefault(clazz, new ArrayList<>())) {
            rows.add(clazz.cast(row));
        }
        return new RealmQuery<>(rows);
    }

    /**
     * Runs the block directly, while real Realm wraps it in a write transaction that is committed,
     * or cancelled on an exception.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        return object;
    }

    /**
     * Does nothing here, while real Realm releases the instance.
     */
    @Override
    public void close() {
    }
}
