package dratalix.jdbc.redshift;

import dratalix.jdbc.redshiftbase.ParameterSource;
import dratalix.jdbc.redshiftbase.ResultSink;

/**
 * Prints the SQL of getTables and getColumns for the schema and table given on the command line.
 */
public class MetadataQueryExample {
    public static void main(String[] args) {
        RedshiftImplConnection connection = new RedshiftImplConnection(true, 32);
        ResultSink sink = () -> { };
        // Each getter clears its source, so every call gets its own.
        System.out.println(DatabaseMetaDataQueries.getTables(connection, new ParameterSource(null, args[0], args[1]), sink));
        System.out.println(DatabaseMetaDataQueries.getColumns(connection, new ParameterSource(null, args[0], args[1]), sink));
    }
}
