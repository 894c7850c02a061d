/*
 * Stand-in for Firebase Instance ID (its artifacts are not served by the registries this build
 * uses); not that library. The id is random, made once and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String id;

    private FirebaseInstanceId() {
        UUID uuid = UUID.randomUUID();
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** 22 characters of URL-safe Base64. */
    public String getId() {
        return id;
    }
}
