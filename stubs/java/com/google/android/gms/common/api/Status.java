/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api): a status code,
 * 0 for success.
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int m_statusCode;

    public Status(int statusCode) {
        m_statusCode = statusCode;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public boolean isSuccess() {
        // Only 0 succeeds here; the real isSuccess() also accepts negative codes.
        return SUCCESS == m_statusCode;
    }
}
