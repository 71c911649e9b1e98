/*
 * Holds four flags describing the node's standing: registration required, assigned to an
 * application, deleted and unauthorized. AgentStatus sets them from each node status reply, and a
 * successful registration sets them through its own method. Listeners are told only when at least
 * one flag actually changes, so a repeated identical reply triggers nothing.
 */
package oceanic.portal.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The node's standing with the portal, as its last reply gave it; listeners hear of every change.
 */
public class InternalNodeStatus {

    public interface ChangeListener {
        void onStatusChanged(InternalNodeStatus status);
    }

    /**
     * A copy-on-write list lets listeners be added while update is iterating, without a lock and
     * without a ConcurrentModificationException.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    private volatile boolean registrationRequired;
    private volatile boolean nodeAssignedToApplication;
    private volatile boolean nodeDeleted;
    private volatile boolean unAuthorized;

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public boolean isRegistrationRequired() {
        return registrationRequired;
    }

    public boolean isNodeAssignedToApplication() {
        return nodeAssignedToApplication;
    }

    public boolean isNodeDeleted() {
        return nodeDeleted;
    }

    public boolean isUnAuthorized() {
        return unAuthorized;
    }

    public void onSuccessfulRegistration() {
        // Keeps the current assignment but clears the other three flags. From (required,
        // unassigned, not deleted, authorized) this changes only the first flag, so listeners are
        // called.
        update(false, nodeAssignedToApplication, false, false);
    }

    synchronized void update(boolean registrationRequired, boolean assigned, boolean deleted, boolean unAuthorized) {
        // The comparison and the four writes happen under the lock, so two concurrent updates
        // cannot both see a change from the same old state. Listeners run on the updating thread
        // while that lock is held.
        boolean changed = this.registrationRequired != registrationRequired || nodeAssignedToApplication != assigned
                || nodeDeleted != deleted || this.unAuthorized != unAuthorized;
        this.registrationRequired = registrationRequired;
        this.nodeAssignedToApplication = assigned;
        this.nodeDeleted = deleted;
        this.unAuthorized = unAuthorized;
        if (changed) {
            for (ChangeListener listener : listeners) {
                listener.onStatusChanged(this);
            }
        }
    }
}
