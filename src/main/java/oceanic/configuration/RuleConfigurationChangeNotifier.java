package oceanic.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the core, which listens here, that the rules file was replaced.
 */
public class RuleConfigurationChangeNotifier {

    /**
     * Copy-on-write, so listeners may be added while a notification runs; each notification
     * iterates a snapshot.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void rulesChanged() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
