package dratalix.jdbc.redshiftbase;

/**
 * The caller's sink for the result of a metadata call; each getter closes it before returning.
 */
public interface ResultSink {
    void close();
}
