package oceanic.connectivity.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The base URLs one API may be reached at, the first being the primary one, and the one in use.
 */
public class ApiConnectionTarget {

    private final List<String> destinations;
    /**
     * Starts at 0, the primary destination; volatile so a switch made on one thread is seen by
     * readers on others.
     */
    private volatile int currentDestination;

    public ApiConnectionTarget(String label, List<String> destinations) {
        // Copied so later changes to the caller's list do not shift the indexes.
        this.destinations = new ArrayList<String>(destinations);
    }

    public String getCurrentDestination() {
        return destinations.get(currentDestination);
    }

    public int getDestinationCount() {
        return destinations.size();
    }

    public void setCurrentDestination(int index) {
        currentDestination = index;
    }
}
