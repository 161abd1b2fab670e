/*
 * Stand-in for Firebase Realtime Database (Firebase is not served here): the tree is kept as
 * JSON in a file in the app's files folder. Maps, lists, strings, numbers, booleans and beans
 * (through their getters) are stored; results and listeners arrive on the main thread.
 */
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final File file;
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(Context context) {
        file = new File(context.getFilesDir(), "firebase-database.json");
    }

    public static synchronized FirebaseDatabase getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        File file = new File(context.getFilesDir(), "firebase-database.json");
        if (instance == null || !instance.file.equals(file)) instance = new FirebaseDatabase(context);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    synchronized Object read(List<String> path) {
        Object node = load();
        for (String key : path) {
            // Lists are not walked, so a path through a stored list gives null, while Firebase
            // keeps lists as maps with keys "0", "1" and so on and would find the item.
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized Task<Void> write(List<String> path, Object value) {
        try {
            Object stored = toTree(value);
            Map<String, Object> root = load() instanceof Map ? (Map<String, Object>) load() : new TreeMap<>();
            if (path.isEmpty()) {
                // A value that is not a map turns the root into an empty map, while Firebase can
                // hold a single value at the root.
                root = stored instanceof Map ? (Map<String, Object>) stored : new TreeMap<>();
            } else {
                Map<String, Object> node = root;
                for (String key : path.subList(0, path.size() - 1)) {
                    Object next = node.get(key);
                    if (!(next instanceof Map)) {
                        next = new TreeMap<String, Object>();
                        node.put(key, next);
                    }
                    node = (Map<String, Object>) next;
                }
                if (stored == null) node.remove(path.get(path.size() - 1));
                else node.put(path.get(path.size() - 1), stored);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject(root).toString().getBytes(StandardCharsets.UTF_8));
            }
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            // A value that cannot be stored gives a failed Task here, while Firebase's setValue
            // throws a DatabaseException at the call.
            return Tasks.forException(e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e));
        }
    }

    private Object load() {
        if (!file.isFile()) return new TreeMap<String, Object>();
        try {
            return fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable database file: " + e.getMessage(), e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new TreeMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json == JSONObject.NULL ? null : json;
    }

    static Object copy(Object value) {
        return toTree(value);
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(toTree(item));
            return list;
        }
        // Only public getters are read, while Firebase's mapper also stores public fields. An
        // array is stored as an empty map here, while Firebase refuses it with a
        // DatabaseException.
        Map<String, Object> bean = new TreeMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            String property;
            if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2) property = name.substring(2);
            else continue;
            try {
                Object child = toTree(m.invoke(value));
                if (child != null) bean.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), child);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
            }
        }
        return bean;
    }
}
