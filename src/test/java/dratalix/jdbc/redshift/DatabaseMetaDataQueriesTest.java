/*
 * Tests that each DatabaseMetaDataQueries getter turns the 1-based positions of a ParameterSource
 * into filter clauses on its SQL, clears the source and closes the sink before returning. Most
 * tests go through query, which builds the source, captures the sink's close in a field and
 * returns the SQL for checks on its start, end or a middle fragment. Further tests cover literal
 * quoting under both string modes, when a filter uses LIKE instead of =, the table-type list of
 * getTables, and how argCount sets the generate_series bound.
 */
package dratalix.jdbc.redshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dratalix.jdbc.redshiftbase.ParameterSource;
import dratalix.jdbc.redshiftbase.ResultSink;
import org.junit.jupiter.api.Test;

class DatabaseMetaDataQueriesTest {
    /**
     * Matches the parameter list of the static getters, so a method reference such as
     * DatabaseMetaDataQueries::getTables fits here.
     */
    interface Getter {
        String get(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink);
    }

    /**
     * With standardConformingStrings true, literals are written as '...'; argCount 3 bounds the
     * series in the key and procedure-column queries.
     */
    private static final RedshiftImplConnection STANDARD = new RedshiftImplConnection(true, 3);

    /**
     * Set by the sink lambda when a getter closes it; it lives across calls, so each check resets
     * it first.
     */
    private boolean closed;

    // Runs the getter on the given positions and checks that it cleared the source and closed the sink.
    private String query(RedshiftImplConnection conn, Getter getter, Object... values) {
        // values[0] lands at position 1 (catalog), values[1] at position 2 (schema) and so on.
        ParameterSource source = new ParameterSource(values);
        // Without this reset, a true left by an earlier call in the same test would hide a getter
        // that never closes its sink.
        closed = false;
        String sql = getter.get(conn, source, () -> closed = true);
        // Once clear() has run, every position reads null, so a non-null value still readable here
        // means the getter did not clear the source; null values pass either way.
        for (int i = 1; i <= values.length; ++i)
            assertNull(source.getParameter(i));
        assertTrue(closed);
        return sql;
    }

    private String query(Getter getter, Object... values) {
        return query(STANDARD, getter, values);
    }

    @Test
    void getTablesFiltersSchemaAndTable() {
        // Positions 2 and 3 hold schema and table; neither holds a wildcard, so both filters use =
        // rather than LIKE.
        String sql = query(DatabaseMetaDataQueries::getTables, null, "shop", "orders");
        assertTrue(sql.startsWith("SELECT null as cat,n.nspname as schema,c.relname as name,(CASE when(n.nspname='pg_catalog') then 'S'"));
        assertTrue(sql.endsWith("'USAGE'::text) AND n.nspname  = 'shop' AND c.relname  = 'orders' AND c.relkind IN ('r','v') ORDER BY 4, 1, 2, 3"));
    }

    @Test
    void getColumnsFiltersSchemaTableAndColumn() {
        String sql = query(DatabaseMetaDataQueries::getColumns, null, "shop", "orders", "id");
        assertTrue(sql.startsWith("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colname,"));
        assertTrue(sql.endsWith("'USAGE') AND n.nspname  = 'shop' AND c.relname  = 'orders' AND a.attname  = 'id' ORDER BY 1, 2, 3, 10"));
    }

    @Test
    void getProceduresFiltersSchemaAndName() {
        String sql = query(DatabaseMetaDataQueries::getProcedures, null, "public", "total");
        assertTrue(sql.endsWith("WHERE p.pronamespace=n.oid AND n.nspname  = 'public' AND p.proname  = 'total' ORDER BY 1, 2, 3"));
    }

    @Test
    void getProcedureColumnsFiltersSchemaNameAndColumn() {
        String sql = query(DatabaseMetaDataQueries::getProcedureColumns, null, "public", "total", "amount");
        assertTrue(sql.endsWith(">=s.n AND n.nspname  = 'public' AND p.proname  = 'total' AND (CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END)  = 'amount' order by 1,2,3,8,7"));
    }

    @Test
    void getColumnPrivilegesMatchesTableExactlyAndColumnByPattern() {
        // Schema and table are matched with = even though "shop_1" holds an underscore, while the
        // column filter uses LIKE because "i%" holds a wildcard.
        String sql = query(DatabaseMetaDataQueries::getColumnPrivileges, null, "shop_1", "orders", "i%");
        assertTrue(sql.startsWith("SELECT DISTINCT null,n.nspname,c.relname,a.attname,"));
        assertTrue(sql.endsWith("FALSE)))) AND n.nspname  = 'shop_1' AND c.relname  = 'orders' AND a.attname  LIKE 'i%' order by 4,7"));
    }

    @Test
    void getTablePrivilegesMatchesByPattern() {
        // Here the schema does take LIKE, since "shop_1" holds the _ wildcard and this getter
        // allows patterns on the schema.
        String sql = query(DatabaseMetaDataQueries::getTablePrivileges, null, "shop_1", "orders");
        assertTrue(sql.endsWith("FALSE)))) AND n.nspname  LIKE 'shop_1' AND c.relname  = 'orders' order by 1,2,3,6"));
    }

    @Test
    void getPrimaryKeysFiltersSchemaAndTable() {
        String sql = query(DatabaseMetaDataQueries::getPrimaryKeys, null, "shop", "orders");
        assertTrue(sql.startsWith("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colnam,s.n as kseq,i.conname as kname "));
        assertTrue(sql.contains("AND i.contype='p' AND a.attrelid=i.conrelid AND a.attnum=i.conkey[s.n] "));
        assertTrue(sql.endsWith("AND has_schema_privilege(n.oid,'USAGE') AND n.nspname  = 'shop' AND c.relname  = 'orders'"));
    }

    @Test
    void getCurrentDatabaseAndSchemasCloseTheSink() {
        closed = false;
        // These two getters take no ParameterSource, so only the sink's close is checked.
        assertEquals("SELECT current_database()", DatabaseMetaDataQueries.getCurrentDatabase(STANDARD, () -> closed = true));
        assertTrue(closed);
        closed = false;
        assertEquals("SELECT distinct nspname, null FROM pg_namespace WHERE nspname !~ 'pg_toast' AND nspname !~ 'pg_temp'ORDER BY 1, 2",
                DatabaseMetaDataQueries.getSchemas(STANDARD, () -> closed = true));
        assertTrue(closed);
    }

    @Test
    void getImportedKeysFiltersTheReferencedTable() {
        String sql = query(DatabaseMetaDataQueries::getImportedKeys, null, "shop", "orders");
        assertTrue(sql.endsWith("AND f.contype='f' AND f.conkey[s.n]<>0 AND has_schema_privilege(n.oid,'USAGE') AND n.nspname  = 'shop' AND c.relname  = 'orders' order by 5,6,7,9"));
        assertTrue(sql.contains("(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer "));
    }

    @Test
    void getExportedKeysFiltersTheReferencingTable() {
        // Positions 2 and 3 hold "unread" and must not reach the SQL; the filter comes from
        // positions 6 and 7 and applies to fn and fc, the referencing side.
        String sql = query(DatabaseMetaDataQueries::getExportedKeys, null, "unread", "unread", null, null, "shop", "lines");
        assertFalse(sql.contains("unread"));
        assertTrue(sql.endsWith("'USAGE') AND fn.nspname  = 'shop' AND fc.relname  = 'lines' order by 1,2,3,9"));
        assertTrue(sql.contains("(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer "));
    }

    @Test
    void getVersionColumnsFiltersBothHalvesFromPositionsTenAndEleven() {
        // Schema and table come from positions 10 and 11; the same pair of filters must appear in
        // both halves of the UNION.
        String sql = query(DatabaseMetaDataQueries::getVersionColumns, null, "unread", "unread", null, null, null, null, null, null, "shop", "orders");
        assertFalse(sql.contains("unread"));
        assertTrue(sql.contains("'USAGE'::text)  AND n.nspname  = 'shop' AND c.relname  = 'orders' UNION SELECT null,'oid',"));
        assertTrue(sql.endsWith("AND c.relhasoids AND has_schema_privilege(n.oid, 'USAGE'::text) AND n.nspname  = 'shop' AND c.relname  = 'orders'"));
    }

    @Test
    void getBestRowIdentifierFiltersFromPositionsTenAndEleven() {
        String sql = query(DatabaseMetaDataQueries::getBestRowIdentifier, null, "unread", "unread", null, null, null, null, null, null, "shop", "orders");
        assertFalse(sql.contains("unread"));
        assertTrue(sql.endsWith("WHERE i.indisprimary   AND namespace.nspname  = 'shop' AND reltable.relname  = 'orders'ORDER BY 1"));
    }

    @Test
    void getCrossReferenceFiltersBothSides() {
        // Positions 2 and 3 filter the referenced side through n and c, and positions 6 and 7
        // filter the referencing side through fn and fc.
        String sql = query(DatabaseMetaDataQueries::getCrossReference, null, "shop", "orders", null, null, "shop", "lines");
        assertTrue(sql.endsWith("'USAGE') AND n.nspname  = 'shop' AND c.relname  = 'orders' AND fn.nspname  = 'shop' AND fc.relname  = 'lines' order by 5,6,7,9"));
        assertTrue(sql.contains("(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer "));
    }

    @Test
    void getIndexInfoFiltersInsideWAndOnTheStatisticsBranch() {
        // The filters must appear twice: inside the derived table w and again on the branch that
        // follows the UNION.
        String sql = query(DatabaseMetaDataQueries::getIndexInfo, null, "shop", "orders");
        assertTrue(sql.contains("WHERE a.attrelid=w.oid AND a.attnum=i.conkey[s.n]::int2 UNION SELECT null,"));
        assertTrue(sql.contains("WHERE c.relnamespace=n.oid  AND n.nspname  = 'shop' AND c.relname  = 'orders')w LEFT JOIN(SELECT 3 AS type,"));
        assertTrue(sql.endsWith("FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c WHERE c.relnamespace=n.oid  AND n.nspname  = 'shop' AND c.relname  = 'orders' ORDER BY 4,7,6,8"));
    }

    @Test
    void filterValuesAreQuotedForTheConnectionsStringMode() {
        // false selects E'...' literals, where backslashes are doubled as well as quotes.
        RedshiftImplConnection escaped = new RedshiftImplConnection(false, 3);
        // O'Brien becomes 'O''Brien', since a quote is doubled in both modes.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, "O'Brien").contains(" AND n.nspname  = 'O''Brien' "));
        // The Java literal is a\b'c; in standard mode the backslash stays single and only the
        // quote is doubled, giving 'a\b''c'.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, "a\\b'c").contains(" AND n.nspname  = 'a\\b''c' "));
        assertTrue(query(escaped, DatabaseMetaDataQueries::getTables, null, "O'Brien").contains(" AND n.nspname  = E'O''Brien' "));
        // In escape mode the same a\b'c becomes E'a\\b''c', because the backslash is doubled too.
        assertTrue(query(escaped, DatabaseMetaDataQueries::getTables, null, "a\\b'c").contains(" AND n.nspname  = E'a\\\\b''c' "));
    }

    @Test
    void likeOnlyWhenAskedForAndTheValueHoldsAWildcard() {
        // Both _ and % count as wildcards here, so "a_b" and "a%" take LIKE, while "ab" with
        // neither takes =.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, "a_b").contains(" AND n.nspname  LIKE 'a_b' "));
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, "a%").contains(" AND n.nspname  LIKE 'a%' "));
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, "ab").contains(" AND n.nspname  = 'ab' "));
        // getPrimaryKeys does not ask for a pattern, so even "a_b" is compared with =.
        assertTrue(query(DatabaseMetaDataQueries::getPrimaryKeys, null, "a_b").endsWith(" AND n.nspname  = 'a_b'"));
    }

    @Test
    void getTablesTypeList() {
        // Position 4 carries the type names; TABLE maps to relkind 'r' and VIEW to 'v', and the
        // terms are joined by OR inside one pair of parentheses.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, null, null, new String[] {"TABLE", "VIEW"})
                .endsWith("'USAGE'::text) AND (c.relkind='r' OR c.relkind='v') ORDER BY 4, 1, 2, 3"));
        // SYSTEM TABLE adds the pg_catalog condition to relkind 'r', and INDEX is expected to
        // yield the term 0=1.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, null, null, new String[] {"SYSTEM TABLE", "INDEX"})
                .endsWith("'USAGE'::text) AND ((n.nspname='pg_catalog' AND c.relkind='r') OR 0=1) ORDER BY 4, 1, 2, 3"));
        // An empty array adds no type clause at all, so the WHERE ends at the privilege check.
        assertTrue(query(DatabaseMetaDataQueries::getTables, null, null, null, new String[0])
                .endsWith("'USAGE'::text) ORDER BY 4, 1, 2, 3"));
    }

    @Test
    void argCountBoundsTheSeries() {
        // With argCount 7 every series must end at 7; the procedure-column series starts at 0 and
        // the key and index series start at 1.
        RedshiftImplConnection conn = new RedshiftImplConnection(true, 7);
        // No values are given, so every position reads null and the getter is expected to add no
        // filters.
        assertTrue(query(conn, DatabaseMetaDataQueries::getProcedureColumns).contains("(select * from generate_series(0,7,1))s(n)WHERE q.oid="));
        assertTrue(query(conn, DatabaseMetaDataQueries::getPrimaryKeys).contains("(SELECT * FROM generate_series(1,7,1))s(n) WHERE c.oid="));
        assertTrue(query(conn, DatabaseMetaDataQueries::getImportedKeys).contains("(SELECT * FROM generate_series(1,7,1))s(n)WHERE fn.oid="));
        assertTrue(query(conn, DatabaseMetaDataQueries::getIndexInfo).contains("(SELECT * FROM generate_series(1,7,1))s(n),pg_catalog.pg_attribute a WHERE"));
    }
}
