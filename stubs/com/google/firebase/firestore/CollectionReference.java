/* Stand-in for Cloud Firestore's CollectionReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(store, path + "/" + documentId);
    }

    /**
     * Returns an already completed task built from local data; Firestore's task completes later.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(store.list(path)));
    }
}
