package dratalix.jdbc.redshift;

/**
 * The connection settings that the metadata queries read.
 */
public class RedshiftImplConnection {
    // Picks '...' literals when true and E'...' literals when false.
    public final boolean standardConformingStrings;
    // The upper bound of generate_series in the procedure-column and key queries.
    public final int argCount;

    public RedshiftImplConnection(boolean standardConformingStrings, int argCount) {
        this.standardConformingStrings = standardConformingStrings;
        this.argCount = argCount;
    }

    public StringBuilder createBuilder() {
        return new StringBuilder();
    }
}
