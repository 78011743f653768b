/*
 * Pairs a response code with a message. Only 0 counts as success, so every other service code,
 * such as 7 for an item already owned, and every helper code below zero is a failure.
 */
package com.ixberen.billing;

/**
 * The outcome of a billing operation: a response code of the billing service (0 is success) or
 * one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    public int getResponse() {
        return m_response;
    }

    public boolean isSuccess() {
        return IabHelper.BILLING_RESPONSE_RESULT_OK == m_response;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (response " + m_response + ")";
    }
}
