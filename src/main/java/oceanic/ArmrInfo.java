package oceanic;

/**
 * The ARMR rule models the agent supports and the model versions core.jar declares.
 */
public final class ArmrInfo {

    /**
     * The single rule type this agent reports.
     */
    public static final String[] ALL_ARMR_RULE_TYPES = {"armr"};

    private final String[] models;
    private final int[][] versions;

    /**
     * Keeps the arrays as given, and the getters return those same arrays, so a caller's change
     * shows through.
     */
    private ArmrInfo(String[] models, int[][] versions) {
        this.models = models;
        this.versions = versions;
    }

    /**
     * Versions may be null when core.jar declares none.
     */
    public static ArmrInfo make(String[] models, int[][] versions) {
        return new ArmrInfo(models, versions);
    }

    public String[] getModels() {
        return models;
    }

    public int[][] getVersions() {
        return versions;
    }
}
