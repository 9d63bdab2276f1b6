package dratalix.jdbc.redshiftbase;

/**
 * The filter values of one metadata call, by 1-based position: 1 catalog, 2 schema, 3 table, 4
 * column pattern or type names, 5 to 7 the referencing side of a foreign key, 10 and 11 schema and
 * table for version columns and best row identifier.
 */
public class ParameterSource {
    private Object[] values;

    public ParameterSource(Object... values) {
        this.values = values;
    }

    // A position that was not given, or any position after clear(), reads null.
    public Object getParameter(int position) {
        return position <= values.length ? values[position - 1] : null;
    }

    public void clear() {
        values = new Object[0];
    }
}
