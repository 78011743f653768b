/*
 * Stand-in for Google Tag Manager's ContainerHolder (com.google.android.gms.tagmanager): the
 * loaded container and the status of its load. No newer container ever comes, so no listener is
 * ever called.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public final class ContainerHolder {
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Status m_status;
    private final Container m_container;

    ContainerHolder(Status status, Container container) {
        m_status = status;
        m_container = container;
    }

    public Status getStatus() {
        return m_status;
    }

    public Container getContainer() {
        return m_container;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }
}
