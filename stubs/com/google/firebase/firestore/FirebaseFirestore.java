/*
 * Stand-in for Cloud Firestore (not served here): a local document store read from a JSON file.
 * The file is named by the system property "firestore.data" (default stubs/firestore-sample.json)
 * and maps each document path to its fields; whole numbers come back as Long, as Firestore gives
 * them, and {"$ref": "path"} stands for a DocumentReference. Results come through Tasks, whose
 * listeners run on the main thread.
 */
package com.google.firebase.firestore;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    /**
     * Loads the file on the first call and returns that same instance afterwards; the library
     * needs an initialized FirebaseApp instead.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore(System.getProperty("firestore.data", "stubs/firestore-sample.json"));
        }
        return instance;
    }

    FirebaseFirestore(String file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Map<String, Map<String, Object>> raw = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(reader, new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
            for (Map.Entry<String, Map<String, Object>> entry : raw.entrySet()) {
                documents.put(entry.getKey(), (Map<String, Object>) resolve(entry.getValue()));
            }
        } catch (IOException e) {
            // An unreadable data file makes getInstance throw IllegalStateException.
            throw new IllegalStateException("firestore data not readable: " + file, e);
        }
    }

    /** Turns {"$ref": path} into a DocumentReference and lists into ArrayLists, at any depth. */
    private Object resolve(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && map.get("$ref") instanceof String) {
                return new DocumentReference(this, (String) map.get("$ref"));
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) fields.put(entry.getKey(), resolve(entry.getValue()));
            return fields;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(resolve(item));
            return list;
        }
        return value;
    }

    /**
     * There is no path check here; Firestore throws IllegalArgumentException for a collection path
     * with an even number of segments.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Object> read(String documentPath) {
        return documents.get(documentPath);
    }

    /** The documents directly inside a collection, in id order. */
    List<QueryDocumentSnapshot> list(String collectionPath) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) break;
            String id = entry.getKey().substring(prefix.length());
            if (!id.contains("/")) result.add(new QueryDocumentSnapshot(id, entry.getValue()));
        }
        return result;
    }
}
