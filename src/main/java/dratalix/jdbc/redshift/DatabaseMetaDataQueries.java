/*
 * Builds the SQL text for catalog lookups over PostgreSQL system tables and returns it as a String
 * for the caller to run. Each static builder takes a StringBuilder from the connection and appends
 * fixed SELECT, FROM and WHERE fragments. For each non-null filter, read by index from a
 * ParameterSource, it adds one condition quoted by appendFilterValue according to the connection's
 * standardConformingStrings flag. Builders that walk key or argument arrays bound a
 * generate_series by the connection's argCount. Every builder that takes a ParameterSource reads
 * all its parameters before calling clear(), and each one that takes a ResultSink closes it before
 * returning the text.
 */
package dratalix.jdbc.redshift;

import dratalix.jdbc.redshiftbase.ParameterSource;
import dratalix.jdbc.redshiftbase.ResultSink;

/**
 * Holds no state and is never instantiated for its work: the quoting helper is private static and
 * every builder is a package-private static method.
 */
public class DatabaseMetaDataQueries {
    // Appends " = 'value'" or, for patterns containing '_' or '%', " LIKE 'value'" as a quoted SQL literal.
    private static void appendFilterValue(StringBuilder query, String value, boolean useStandardConformingLiterals, boolean useLike) {
        // length, chars and offset together describe the value's characters: the loops below read
        // chars[offset + i] for i from 0 to length - 1, so the three must agree with each other.
        int length = value.length();
        char[] chars = dratalix.redshiftutil.QueryStrings.toChars(value);
        int offset = dratalix.redshiftutil.QueryStrings.offsetOf(value);
        // Only '_' and '%' count as wildcards. "ord%" becomes LIKE 'ord%', while "orders" stays =
        // 'orders' even when useLike is true. With useLike false, "my_tab" is matched by = and its
        // underscore is compared literally.
        boolean hasEscape = value.indexOf('_') != -1 || value.indexOf('%') != -1;

        if (useLike && hasEscape) {
            query.append(" LIKE ");
        } else {
            query.append(" = ");
        }

        // With standard-conforming strings a backslash is an ordinary character inside '...', so
        // only the quote needs doubling: O'Brien is written as 'O''Brien'.
        if (useStandardConformingLiterals) {
            query.append('\'');
            for (int i = 0; i < length; ++i) {
                final char c = chars[offset + i];
                // Writing the quote twice keeps the literal from ending early; a single quote in
                // the value would otherwise close the string, and the rest of the value would be
                // read as SQL text.
                if (c == '\'')
                    query.append('\'');
                query.append(c);
            }
            query.append('\'');
        } else {
            // Without standard-conforming strings the E prefix makes backslash an escape
            // character, so both backslash and quote are doubled: the value a\b'c becomes
            // E'a\\b''c'.
            query.append('E').append('\'');
            for (int i = 0; i < length; ++i) {
                final char c = chars[offset + i];
                if (c == '\\' || c == '\'')
                    query.append(c);
                query.append(c);
            }

            // The literal is the last thing written, with no trailing space, so whatever the
            // caller appends next must bring its own leading space, as the ' AND ...' and ' ORDER
            // BY ...' fragments do.
            query.append('\'');
        }
    }

    /**
     * Lists tables and views visible to the current user. Parameter 2 is the schema pattern, 3 the
     * table pattern and 4 a String[] of type names; parameter 1 is not read. Both patterns go
     * through appendFilterValue with LIKE allowed.
     */
    static String getTables(RedshiftImplConnection connection, ParameterSource parameterSource, ResultSink resultSink) {
        // Every fragment is appended to this one builder in the order it must appear in the SQL,
        // so moving a block changes the statement's meaning or syntax.
        StringBuilder query = connection.createBuilder();
        // Column 4 classifies each row. Anything in pg_catalog is 'S' whatever its relkind;
        // otherwise relkind 'r' gives 'T', 'v' gives 'V', and any other relkind gives NULL. The
        // description comes from pg_description with objsubid=0, the entry for the relation itself
        // rather than one of its columns.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,n.nspname as schema,c.relname as name,(CASE when(n.nspname='pg_catalog') then 'S' when(c.relkind='r') then 'T' when(c.relkind='v') then 'V'END) as type,d.description ")
                                     , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,n.nspname as schema,c.relname as name,(CASE when(n.nspname='pg_catalog') then 'S' when(c.relkind='r') then 'T' when(c.relkind='v') then 'V'END) as type,d.description ")
                                     , "SELECT null as cat,n.nspname as schema,c.relname as name,(CASE when(n.nspname='pg_catalog') then 'S' when(c.relkind='r') then 'T' when(c.relkind='v') then 'V'END) as type,d.description ".length());
        // The LEFT JOIN keeps relations that have no description; it is written after pg_class c
        // so its ON clause can refer to c.oid, while pg_namespace n is tied in through the WHERE
        // clause.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_namespace n, pg_class c LEFT JOIN pg_description d ON (c.oid=d.objoid AND d.objsubid=0) ")
                                     , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_namespace n, pg_class c LEFT JOIN pg_description d ON (c.oid=d.objoid AND d.objsubid=0) ")
                                     , "FROM pg_namespace n, pg_class c LEFT JOIN pg_description d ON (c.oid=d.objoid AND d.objsubid=0) ".length());
        // A relation is listed only if the current user holds at least one of the seven table
        // privileges on it. The fragment ends in a space because the schema USAGE check follows
        // directly.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE n.oid=c.relnamespace AND(has_table_privilege(c.oid, 'SELECT') OR has_table_privilege(c.oid,'INSERT') OR has_table_privilege(c.oid,'UPDATE') OR has_table_privilege(c.oid,'DELETE') OR has_table_privilege(c.oid,'RULE') OR has_table_privilege(c.oid,'REFERENCES') OR has_table_privilege(c.oid,'TRIGGER')) ")
                                     , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE n.oid=c.relnamespace AND(has_table_privilege(c.oid, 'SELECT') OR has_table_privilege(c.oid,'INSERT') OR has_table_privilege(c.oid,'UPDATE') OR has_table_privilege(c.oid,'DELETE') OR has_table_privilege(c.oid,'RULE') OR has_table_privilege(c.oid,'REFERENCES') OR has_table_privilege(c.oid,'TRIGGER')) ")
                                     , "WHERE n.oid=c.relnamespace AND(has_table_privilege(c.oid, 'SELECT') OR has_table_privilege(c.oid,'INSERT') OR has_table_privilege(c.oid,'UPDATE') OR has_table_privilege(c.oid,'DELETE') OR has_table_privilege(c.oid,'RULE') OR has_table_privilege(c.oid,'REFERENCES') OR has_table_privilege(c.oid,'TRIGGER')) ".length());
        // Ends without a space; each optional filter below starts with its own leading space.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid, 'USAGE'::text)")
                                     , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid, 'USAGE'::text)")
                                     , "AND has_schema_privilege(n.oid, 'USAGE'::text)".length());

        String schemaPattern = (String) parameterSource.getParameter(2);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, connection.standardConformingStrings, true);
        }

        // Filters are joined with AND, so schema 'public' together with table 'ord%' keeps only
        // relations in public whose name starts with ord.
        String tablePattern = (String) parameterSource.getParameter(3);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, connection.standardConformingStrings, true);
        }

        String[] types = (String[]) parameterSource.getParameter(4);
        // Null types keep relkind 'r' and 'v' only. An array adds one parenthesised OR group; an
        // empty array appends nothing, so no relkind condition applies at all.
        if (types == null) {
            query.append(" AND c.relkind IN ('r','v')");
        } else {
            // any records whether the group is open: the first entry writes ' AND (' and each
            // later one writes ' OR ', so the group opens exactly once.
            boolean any = false;
            for (int i = 0; i < types.length; ++i) {
                String type = types[i];
                // SYSTEM and SYSTEM TABLE both select plain tables that live in pg_catalog.
                if (type.equals("SYSTEM") || type.equals("SYSTEM TABLE")) {
                    if (any) {
                        query.append(" OR ");
                    } else {
                        query.append(" AND (");
                        any = true;
                    }
                    query.append("(n.nspname='pg_catalog' AND c.relkind='r')");
                } else if (type.equals("TABLE")) {
                    if (any) {
                        query.append(" OR ");
                    } else {
                        query.append(" AND (");
                        any = true;
                    }
                    query.append("c.relkind='r'");
                } else if (type.equals("VIEW")) {
                    if (any) {
                        query.append(" OR ");
                    } else {
                        query.append(" AND (");
                        any = true;
                    }
                    query.append("c.relkind='v'");
                } else {
                    if (any) {
                        query.append(" OR ");
                    } else {
                        query.append(" AND (");
                        any = true;
                    }
                    query.append("0=1");
                }
            }

            // For a non-empty array each branch above sets any, so the group opened by the first
            // entry is always closed here.
            if (any) {
                query.append(')');
            }
        }

        // Sorts by type code, then catalog, schema and name; column 1 is null in every row, so it
        // does not affect the order.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" ORDER BY 4, 1, 2, 3")
                , dratalix.redshiftutil.QueryStrings.offsetOf(" ORDER BY 4, 1, 2, 3")
                , " ORDER BY 4, 1, 2, 3".length());

        // Runs only after parameters 2, 3 and 4 have been read above.
        parameterSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Lists columns of tables and views, reading schema, table and column patterns from parameters
     * 2, 3 and 4, each allowed to use LIKE.
     */
    static String getColumns(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        // nullable is 0 when the column is declared NOT NULL and 1 otherwise; default is the adsrc
        // text from pg_attrdef and ordinal is the attribute number.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colname,a.atttypid as datatype,a.attlen as datatypesize,a.atttypmod as digits,d.description,f.adsrc as default,a.attnum as ordinal, (CASE WHEN a.attnotnull THEN 0 ELSE 1 END) as nullable ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colname,a.atttypid as datatype,a.attlen as datatypesize,a.atttypmod as digits,d.description,f.adsrc as default,a.attnum as ordinal, (CASE WHEN a.attnotnull THEN 0 ELSE 1 END) as nullable ")
                , "SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colname,a.atttypid as datatype,a.attlen as datatypesize,a.atttypmod as digits,d.description,f.adsrc as default,a.attnum as ordinal, (CASE WHEN a.attnotnull THEN 0 ELSE 1 END) as nullable ".length());
        // pg_type q is joined on a.atttypid but none of its columns are selected, so it only
        // removes attributes whose type has no pg_type row.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_type q,pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_type q,pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a ")
                , "FROM pg_catalog.pg_type q,pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a ".length());
        // Both LEFT JOINs match on attribute number, so a column without a comment or a default
        // still appears, with NULL in that position.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("LEFT JOIN pg_catalog.pg_description d ON (a.attrelid=d.objoid AND a.attnum=d.objsubid) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("LEFT JOIN pg_catalog.pg_description d ON (a.attrelid=d.objoid AND a.attnum=d.objsubid) ")
                , "LEFT JOIN pg_catalog.pg_description d ON (a.attrelid=d.objoid AND a.attnum=d.objsubid) ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("LEFT JOIN pg_catalog.pg_attrdef f ON (a.attrelid=f.adrelid AND a.attnum=f.adnum) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("LEFT JOIN pg_catalog.pg_attrdef f ON (a.attrelid=f.adrelid AND a.attnum=f.adnum) ")
                , "LEFT JOIN pg_catalog.pg_attrdef f ON (a.attrelid=f.adrelid AND a.attnum=f.adnum) ".length());
        // a.attnum>0 leaves out PostgreSQL system columns, which are numbered below 1, and
        // restricts the result to relkind 'r' and 'v' in schemas the user may use.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE a.attnum>0 AND c.oid=a.attrelid AND n.oid=c.relnamespace AND a.atttypid=q.oid AND c.relkind in ('r','v') AND has_schema_privilege(n.oid, 'USAGE')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE a.attnum>0 AND c.oid=a.attrelid AND n.oid=c.relnamespace AND a.atttypid=q.oid AND c.relkind in ('r','v') AND has_schema_privilege(n.oid, 'USAGE')")
                , "WHERE a.attnum>0 AND c.oid=a.attrelid AND n.oid=c.relnamespace AND a.atttypid=q.oid AND c.relkind in ('r','v') AND has_schema_privilege(n.oid, 'USAGE')".length());

        String schemaPattern = (String) paramSource.getParameter(2);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, true);
        }

        String tablePattern = (String) paramSource.getParameter(3);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, true);
        }

        String columnPattern = (String) paramSource.getParameter(4);
        if (columnPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND a.attname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND a.attname "), " AND a.attname ".length());
            appendFilterValue(query, columnPattern, conn.standardConformingStrings, true);
        }

        // Orders by catalog, schema, table and then column 10, the attribute number, so each
        // table's columns come back in attribute-number order.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" ORDER BY 1, 2, 3, 10"), dratalix.redshiftutil.QueryStrings.offsetOf(" ORDER BY 1, 2, 3, 10"), " ORDER BY 1, 2, 3, 10".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Lists functions from pg_proc with their return type oid and description, filtered by schema
     * (parameter 2) and name (parameter 3).
     */
    static String getProcedures(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,nspname as schema,proname as name,d.description as remarks,prorettype as type ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,nspname as schema,proname as name,d.description as remarks,prorettype as type ")
                , "SELECT null as cat,nspname as schema,proname as name,d.description as remarks,prorettype as type ".length());
        // objsubid=0 limits the description to the function itself; the LEFT JOIN keeps functions
        // that have none.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_namespace n,pg_catalog.pg_proc p left join pg_catalog.pg_description d on (p.oid=d.objoid and d.objsubid=0) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_namespace n,pg_catalog.pg_proc p left join pg_catalog.pg_description d on (p.oid=d.objoid and d.objsubid=0) ")
                , "FROM pg_catalog.pg_namespace n,pg_catalog.pg_proc p left join pg_catalog.pg_description d on (p.oid=d.objoid and d.objsubid=0) ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE p.pronamespace=n.oid")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE p.pronamespace=n.oid")
                , "WHERE p.pronamespace=n.oid".length());

        // Either pattern switches to LIKE when it contains '_' or '%', otherwise it is compared
        // with =.
        String schemaPattern = (String) paramSource.getParameter(2);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, true);
        }

        String procedureNamePattern = (String) paramSource.getParameter(3);
        if (procedureNamePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND p.proname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND p.proname "), " AND p.proname ".length());
            appendFilterValue(query, procedureNamePattern, conn.standardConformingStrings, true);
        }

        // Sorts by catalog, schema and name; overloads sharing a name share a sort key, so their
        // relative order is not fixed by this query.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" ORDER BY 1, 2, 3"), dratalix.redshiftutil.QueryStrings.offsetOf(" ORDER BY 1, 2, 3"), " ORDER BY 1, 2, 3".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Builds the argument-and-result listing from plain strings, so it needs neither a
     * ParameterSource nor a ResultSink; a null argument means no filter on that part.
     */
    static String buildProcedureColumnsQuery(RedshiftImplConnection conn, String schemaPattern, String procedureNamePattern, String columnPattern) {
        StringBuilder query = conn.createBuilder();

        // Position s.n=0 stands for the return value: empty name, coltype 5 and datatype
        // prorettype. For n of 1 or more the mode comes from proargmodes, 'i' 1, 'o' 4, 'b' 2 and
        // anything else 0, or is 1 when proargmodes is null. These follow the DatabaseMetaData
        // codes procedureColumnIn 1, InOut 2, Out 4, Return 5 and Unknown 0.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,n.nspname as schema,p.proname as name,(CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) as colname,(CASE WHEN s.n=0 THEN 5 WHEN p.proargmodes is null THEN 1 ELSE CASE p.proargmodes[s.n] WHEN 'i' THEN 1 WHEN 'o' THEN 4 WHEN 'b' THEN 2 ELSE 0 END END)::int2 as coltype,(case when s.n=0 then p.prorettype when p.proargmodes is null then p.proargtypes[s.n-1] else p.proallargtypes[s.n] end) as datatype,s.n as position, p.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,n.nspname as schema,p.proname as name,(CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) as colname,(CASE WHEN s.n=0 THEN 5 WHEN p.proargmodes is null THEN 1 ELSE CASE p.proargmodes[s.n] WHEN 'i' THEN 1 WHEN 'o' THEN 4 WHEN 'b' THEN 2 ELSE 0 END END)::int2 as coltype,(case when s.n=0 then p.prorettype when p.proargmodes is null then p.proargtypes[s.n-1] else p.proallargtypes[s.n] end) as datatype,s.n as position, p.oid ")
                , "SELECT null as cat,n.nspname as schema,p.proname as name,(CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) as colname,(CASE WHEN s.n=0 THEN 5 WHEN p.proargmodes is null THEN 1 ELSE CASE p.proargmodes[s.n] WHEN 'i' THEN 1 WHEN 'o' THEN 4 WHEN 'b' THEN 2 ELSE 0 END END)::int2 as coltype,(case when s.n=0 then p.prorettype when p.proargmodes is null then p.proargtypes[s.n-1] else p.proallargtypes[s.n] end) as datatype,s.n as position, p.oid ".length());
        // The series subquery is left open after '0,' so the upper bound can be appended next.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_type q,pg_catalog.pg_proc p,pg_catalog.pg_namespace n,(select * from generate_series(0,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_type q,pg_catalog.pg_proc p,pg_catalog.pg_namespace n,(select * from generate_series(0,")
                , "FROM pg_catalog.pg_type q,pg_catalog.pg_proc p,pg_catalog.pg_namespace n,(select * from generate_series(0,".length());

        // conn.argCount becomes the upper bound of the series, so positions above it are never
        // produced. A function with more arguments than argCount is reported only up to that
        // position.
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n)")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n)")
                , ",1))s(n)".length());
        // q.oid repeats the datatype CASE so pg_type must hold the resolved type. The last
        // condition caps s.n at pronargs, or at the length of proargmodes when modes exist. For
        // f(a int, b text) without modes, n runs 0, 1, 2, reading proargtypes[0] and [1] through
        // s.n-1, since proargtypes starts at zero while proallargtypes is read at s.n.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE q.oid=(CASE WHEN s.n=0 THEN p.prorettype WHEN p.proargmodes is null THEN p.proargtypes[s.n-1] ELSE p.proallargtypes[s.n] END) AND n.oid=p.pronamespace AND has_schema_privilege(n.oid,'USAGE') AND (CASE WHEN p.proargmodes is null THEN p.pronargs ELSE array_upper(p.proargmodes,1) END)>=s.n")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE q.oid=(CASE WHEN s.n=0 THEN p.prorettype WHEN p.proargmodes is null THEN p.proargtypes[s.n-1] ELSE p.proallargtypes[s.n] END) AND n.oid=p.pronamespace AND has_schema_privilege(n.oid,'USAGE') AND (CASE WHEN p.proargmodes is null THEN p.pronargs ELSE array_upper(p.proargmodes,1) END)>=s.n")
                , "WHERE q.oid=(CASE WHEN s.n=0 THEN p.prorettype WHEN p.proargmodes is null THEN p.proargtypes[s.n-1] ELSE p.proallargtypes[s.n] END) AND n.oid=p.pronamespace AND has_schema_privilege(n.oid,'USAGE') AND (CASE WHEN p.proargmodes is null THEN p.pronargs ELSE array_upper(p.proargmodes,1) END)>=s.n".length());

        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, true);
        }

        if (procedureNamePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND p.proname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND p.proname "), " AND p.proname ".length());
            appendFilterValue(query, procedureNamePattern, conn.standardConformingStrings, true);
        }

        // The column filter uses the same CASE as colname, so the return row and unnamed arguments
        // carry the empty string; a pattern such as 'a%' drops them, and they remain only when the
        // pattern can match an empty name.
        if (columnPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND (CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND (CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) "), " AND (CASE WHEN s.n=0 THEN ''::text WHEN p.proargnames[s.n] IS NULL THEN ''::text ELSE p.proargnames[s.n] END) ".length());
            appendFilterValue(query, columnPattern, conn.standardConformingStrings, true);
        }

        // Sorts by catalog, schema, name, then column 8, the function oid, which keeps overloads
        // of one name apart, and last column 7, the position, so the return row (0) leads each
        // function's arguments.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 1,2,3,8,7"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 1,2,3,8,7"), " order by 1,2,3,8,7".length());

        // Unlike the other builders this one neither clears parameters nor closes a sink;
        // getProcedureColumns does both around its call.
        return query.toString();
    }

    /**
     * Reads parameters 2, 3 and 4 into locals first, because clear() follows the build and the
     * values must be captured before it.
     */
    static String getProcedureColumns(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        final String schemaPattern = (String) paramSource.getParameter(2);
        final String procedureNamePattern = (String) paramSource.getParameter(3);
        final String columnPattern = (String) paramSource.getParameter(4);
        final String res = buildProcedureColumnsQuery(conn, schemaPattern, procedureNamePattern, columnPattern);
        paramSource.clear();
        resultSink.close();
        return res;
    }

    /**
     * Lists per-column privileges: one candidate row for each relation, attribute, owner-side user
     * u, user-and-group row o and one of seven privilege names, kept when the owner or ACL checks
     * below pass.
     */
    static String getColumnPrivileges(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {

        StringBuilder query = conn.createBuilder();

        // The grantor is shown as '_SYSTEM' when it is the same user as the grantee. Grantable is
        // 'YES' when relacl holds an item from grantor u to grantee o for this privilege with the
        // grant option set.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT DISTINCT null,n.nspname,c.relname,a.attname,CASE WHEN u.usename=o.usename THEN '_SYSTEM'::text ELSE u.usename END,o.usename,p.type,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT DISTINCT null,n.nspname,c.relname,a.attname,CASE WHEN u.usename=o.usename THEN '_SYSTEM'::text ELSE u.usename END,o.usename,p.type,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END ")
                , "SELECT DISTINCT null,n.nspname,c.relname,a.attname,CASE WHEN u.usename=o.usename THEN '_SYSTEM'::text ELSE u.usename END,o.usename,p.type,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END ".length());

        // o has one row per user and group membership, plus one row with NULL grosysid for a user
        // in no group. A user in two groups therefore appears twice, and the DISTINCT in the
        // select list folds the identical rows that result.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist)) o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type),pg_catalog.pg_attribute a ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist)) o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type),pg_catalog.pg_attribute a ")
                , "FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist)) o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type),pg_catalog.pg_attribute a ".length());
        // NOT a.attisdropped leaves out dropped columns, and attnum>0 leaves out system columns.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE a.attnum>0 and NOT a.attisdropped ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE a.attnum>0 and NOT a.attisdropped ")
                , "WHERE a.attnum>0 and NOT a.attisdropped ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("and a.attrelid = c.oid and c.relnamespace=n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("and a.attrelid = c.oid and c.relnamespace=n.oid ")
                , "and a.attrelid = c.oid and c.relnamespace=n.oid ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("and (c.relkind in('r','v') ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("and (c.relkind in('r','v') ")
                , "and (c.relkind in('r','v') ".length());
        // The owner branch makes u and o both the table owner, which the select list shows as
        // grantor '_SYSTEM'; it yields a row for each of the seven privilege names.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("and (c.relowner=o.usesysid and u.usesysid=c.relowner) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("and (c.relowner=o.usesysid and u.usesysid=c.relowner) ")
                , "and (c.relowner=o.usesysid and u.usesysid=c.relowner) ".length());
        // The other branch keeps a row when relacl holds an item granted by u for this privilege
        // to grantee oid 0, which PostgreSQL ACLs use for PUBLIC, to the user o, or to o's group.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("or (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))")
                , dratalix.redshiftutil.QueryStrings.offsetOf("or (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))")
                , "or (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE)) or aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))".length());

        // Schema and table pass false, so they are always compared with = and a name such as
        // my_schema matches only itself, '_' included; only the column pattern further down may
        // use LIKE.
        String schema = (String) paramSource.getParameter(2);
        if (schema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schema, conn.standardConformingStrings, false);
        }

        String table = (String) paramSource.getParameter(3);
        if (table != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, table, conn.standardConformingStrings, false);
        }

        String column = (String) paramSource.getParameter(4);
        if (column != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND a.attname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND a.attname "), " AND a.attname ".length());
            appendFilterValue(query, column, conn.standardConformingStrings, true);
        }

        // Sorts by column name (column 4) and then privilege name (column 7).
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 4,7"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 4,7"), " order by 4,7".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Applies the same ACL expansion as getColumnPrivileges to whole relations, without DISTINCT;
     * here both the schema (2) and table (3) patterns may use LIKE.
     */
    static String getTablePrivileges(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {

        StringBuilder query = conn.createBuilder();

        // Column 5 names the grantee user from o and column 6 the privilege name taken from the
        // seven-value list p.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as Cat,n.nspname as Schema,c.relname as Name,CASE WHEN u.usename=o.usename THEN'_SYSTEM'::text ELSE u.usename END as GRANTOR,o.usename as GRANTEE,p.type as Privi,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END as Grantable ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as Cat,n.nspname as Schema,c.relname as Name,CASE WHEN u.usename=o.usename THEN'_SYSTEM'::text ELSE u.usename END as GRANTOR,o.usename as GRANTEE,p.type as Privi,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END as Grantable ")
                , "SELECT null as Cat,n.nspname as Schema,c.relname as Name,CASE WHEN u.usename=o.usename THEN'_SYSTEM'::text ELSE u.usename END as GRANTOR,o.usename as GRANTEE,p.type as Privi,CASE WHEN aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,TRUE))THEN'YES'::text ELSE'NO'::text END as Grantable ".length());
        // The WHERE clause begins inside this fragment, right after the p alias, and the following
        // fragments continue it.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist))o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type)WHERE c.relnamespace=n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist))o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type)WHERE c.relnamespace=n.oid ")
                , "FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n,pg_catalog.pg_user u,(SELECT z.usename,z.usesysid,x.grosysid FROM pg_catalog.pg_user z LEFT JOIN pg_catalog.pg_group x ON z.usesysid=ANY(x.grolist))o,(VALUES ('SELECT'),('DELETE'),('INSERT'),('UPDATE'),('REFERENCES'),('RULE'),('TRIGGER'))p(type)WHERE c.relnamespace=n.oid ".length());
        // No trailing space is needed: the next fragment starts with AND( directly after the
        // closing parenthesis.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND(c.relkind in('r','v')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND(c.relkind in('r','v')")
                , "AND(c.relkind in('r','v')".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND(c.relowner=o.usesysid AND u.usesysid=c.relowner) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND(c.relowner=o.usesysid AND u.usesysid=c.relowner) ")
                , "AND(c.relowner=o.usesysid AND u.usesysid=c.relowner) ".length());
        // The three ACL tests match getColumnPrivileges: grantee PUBLIC (oid 0), the user o, or
        // o's group, each with grantor u. The closing parentheses at the end of the last fragment
        // close both this OR group and the one opened at AND(c.relkind.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("OR (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE))")
                , dratalix.redshiftutil.QueryStrings.offsetOf("OR (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE))")
                , "OR (aclcontains(c.relacl,makeaclitem(0,u.usesysid,p.type,FALSE))".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("OR aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE))")
                , dratalix.redshiftutil.QueryStrings.offsetOf("OR aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE))")
                , "OR aclcontains(c.relacl,makeaclitem(o.usesysid,u.usesysid,p.type,FALSE))".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("OR aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))")
                , dratalix.redshiftutil.QueryStrings.offsetOf("OR aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))")
                , "OR aclcontains(c.relacl,makeaclitem(o.grosysid,u.usesysid,p.type,FALSE))))".length());

        String schema = (String) paramSource.getParameter(2);
        if (schema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schema, conn.standardConformingStrings, true);
        }

        String table = (String) paramSource.getParameter(3);
        if (table != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, table, conn.standardConformingStrings, true);
        }

        // Sorts by catalog, schema, table and privilege name (column 6).
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 1,2,3,6"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 1,2,3,6"), " order by 1,2,3,6".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Lists the columns of each primary-key constraint, contype 'p', with their position in the
     * key, for schema (2) and table (3) names.
     */
    static String getPrimaryKeys(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        // kseq is s.n, the column's position in the key; i.conkey[s.n] is its attribute number.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colnam,s.n as kseq,i.conname as kname ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colnam,s.n as kseq,i.conname as kname ")
                , "SELECT null as cat,n.nspname as schema,c.relname as name,a.attname as colnam,s.n as kseq,i.conname as kname ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a,pg_catalog.pg_constraint i,(SELECT * FROM generate_series(1,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a,pg_catalog.pg_constraint i,(SELECT * FROM generate_series(1,")
                , "FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c,pg_catalog.pg_attribute a,pg_catalog.pg_constraint i,(SELECT * FROM generate_series(1,".length());
        // The series 1..argCount walks conkey. A subscript past the array's end reads NULL,
        // a.attnum=NULL is never true, and so those positions give no row. The fragment
        // ends in the space that separates it from WHERE.
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n) ")
                , ",1))s(n) ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE c.oid=i.conrelid AND n.oid=c.relnamespace ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE c.oid=i.conrelid AND n.oid=c.relnamespace ")
                , "WHERE c.oid=i.conrelid AND n.oid=c.relnamespace ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND i.contype='p' ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND i.contype='p' ")
                , "AND i.contype='p' ".length());
        // a.attrelid=i.conrelid ties the attribute to the constrained table, so the attnum match
        // cannot pick up a column with the same number in another table.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND a.attrelid=i.conrelid AND a.attnum=i.conkey[s.n] AND (NOT a.attisdropped) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND a.attrelid=i.conrelid AND a.attnum=i.conkey[s.n] AND (NOT a.attisdropped) ")
                , "AND a.attrelid=i.conrelid AND a.attnum=i.conkey[s.n] AND (NOT a.attisdropped) ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid,'USAGE')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid,'USAGE')")
                , "AND has_schema_privilege(n.oid,'USAGE')".length());

        // Both filters pass false, so '_' and '%' in the names are literal characters compared
        // with =.
        final String schemaPattern = (String) paramSource.getParameter(2);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }

        final String tablePattern = (String) paramSource.getParameter(3);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }

        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Takes no parameters, so only the sink is closed; the text is the fixed one-column query.
     */
    static String getCurrentDatabase(RedshiftImplConnection conn, ResultSink resultSink) {
        final StringBuilder query = conn.createBuilder();
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT current_database()")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT current_database()")
                , "SELECT current_database()".length());
        resultSink.close();
        return query.toString();
    }

    /**
     * !~ is an unanchored regular-expression non-match, so any schema whose name contains pg_toast
     * or pg_temp anywhere, such as pg_toast_temp_1, is left out; DISTINCT returns each name once
     * with a null second column.
     */
    static String getSchemas(RedshiftImplConnection conn, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT distinct nspname, null FROM pg_namespace WHERE nspname !~ 'pg_toast' AND nspname !~ 'pg_temp'")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT distinct nspname, null FROM pg_namespace WHERE nspname !~ 'pg_toast' AND nspname !~ 'pg_temp'")
                , "SELECT distinct nspname, null FROM pg_namespace WHERE nspname !~ 'pg_toast' AND nspname !~ 'pg_temp'".length());

        query.append(dratalix.redshiftutil.QueryStrings.toChars("ORDER BY 1, 2"), dratalix.redshiftutil.QueryStrings.offsetOf("ORDER BY 1, 2"), "ORDER BY 1, 2".length());
        resultSink.close();
        return query.toString();
    }

    /**
     * Lists foreign-key column pairs. f is the foreign-key constraint; c with namespace n and
     * attributes a is the table it references; fc with fn and fa is the table holding the key.
     * Schema (2) and table (3) narrow n and c.
     */
    static String getImportedKeys(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        // Rule codes follow the DatabaseMetaData importedKey values: 'c' cascade 0, 'r' restrict
        // 1, 'n' set null 2, 'a' no action 3, 'd' set default 4, and any other letter NULL. The
        // DELETE_RULE CASE continues in the next fragment, so this one ends mid-expression.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , "SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0".length());
        // defer is 7, importedKeyNotDeferrable, when the constraint cannot be deferred, 5,
        // importedKeyInitiallyDeferred, when it starts deferred, and 6,
        // importedKeyInitiallyImmediate, otherwise. pkkname is the referenced table's primary-key
        // name from pr, or NULL when it has none.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , "WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ".length());
        // The trailing comma lets the series subquery follow as one more FROM item.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , "FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("(SELECT * FROM generate_series(1,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("(SELECT * FROM generate_series(1,")
                , "(SELECT * FROM generate_series(1,".length());
        // argCount is the highest key position examined; positions above it produce no rows.
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n)")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n)")
                , ",1))s(n)".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , "WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ".length());
        // Both arrays are read at the same s.n, so the n-th referencing column pairs with the n-th
        // referenced one: with conkey {3,1} and confkey {1,2}, s.n=1 pairs fa.attnum 3 with
        // a.attnum 1 and s.n=2 pairs 1 with 2.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , "AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fa.attnum=f.conkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fa.attnum=f.conkey[s.n] ")
                , "AND fa.attnum=f.conkey[s.n] ".length());
        // conkey[s.n]<>0 skips zero entries; positions past the array's end read NULL and fail the
        // attnum tests, so they add no rows.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , "AND f.contype='f' AND f.conkey[s.n]<>0 ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid,'USAGE')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid,'USAGE')")
                , "AND has_schema_privilege(n.oid,'USAGE')".length());

        // Passing false compares both names with =, so wildcards are not expanded here.
        String schema = (String) paramSource.getParameter(2);
        if (schema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schema, conn.standardConformingStrings, false);
        }

        String table = (String) paramSource.getParameter(3);
        if (table != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, table, conn.standardConformingStrings, false);
        }

        // Sorts by the referencing side: fkcat, which is always null, fkschema, fkname, then key
        // sequence.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 5,6,7,9"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 5,6,7,9"), " order by 5,6,7,9".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Uses the same join as getImportedKeys but reads parameters 5, 6 and 7; 6 narrows fn.nspname
     * and 7 fc.relname, the referencing side, both compared with =. Parameters 2 and 3 are not
     * read.
     */
    static String getExportedKeys(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , "SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , "WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , "FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("(SELECT * FROM generate_series(1,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("(SELECT * FROM generate_series(1,")
                , "(SELECT * FROM generate_series(1,".length());
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n)")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n)")
                , ",1))s(n)".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , "WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , "AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fa.attnum=f.conkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fa.attnum=f.conkey[s.n] ")
                , "AND fa.attnum=f.conkey[s.n] ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , "AND f.contype='f' AND f.conkey[s.n]<>0 ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid,'USAGE')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid,'USAGE')")
                , "AND has_schema_privilege(n.oid,'USAGE')".length());

        String foreignCatalog = (String) paramSource.getParameter(5);
        if (foreignCatalog != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fg "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fg "), " AND fg ".length());
            appendFilterValue(query, foreignCatalog, conn.standardConformingStrings, false);
        }
        String foreignSchema = (String) paramSource.getParameter(6);
        if (foreignSchema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fn.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fn.nspname "), " AND fn.nspname ".length());
            appendFilterValue(query, foreignSchema, conn.standardConformingStrings, false);
        }

        String foreignTable = (String) paramSource.getParameter(7);
        if (foreignTable != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fc.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fc.relname "), " AND fc.relname ".length());
            appendFilterValue(query, foreignTable, conn.standardConformingStrings, false);
        }

        // Sorts by pkcat, pkschema and pkname, the referenced side, then by key sequence.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 1,2,3,9"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 1,2,3,9"), " order by 1,2,3,9".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Returns up to two pseudo-columns: xmin for any matching relation, and oid for matching
     * relations with relhasoids. Schema and table come from parameters 10 and 11, compared with =.
     */
    static String getVersionColumns(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        // The values are constants: type 4 is java.sql.Types.INTEGER, pseudo 2 is
        // DatabaseMetaData.versionColumnPseudo and scope is null. No relation column is selected,
        // so every matching relation yields an identical xmin row.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as scope,'xmin' as name,4::int2 as type,'integer' as typname,10 as size,4 as length,0::int2 as digits,2::int2 as pseudo ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as scope,'xmin' as name,4::int2 as type,'integer' as typname,10 as size,4 as length,0::int2 as digits,2::int2 as pseudo ")
                , "SELECT null as scope,'xmin' as name,4::int2 as type,'integer' as typname,10 as size,4 as length,0::int2 as digits,2::int2 as pseudo ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ")
                , "FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE c.relnamespace = n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE c.relnamespace = n.oid ")
                , "WHERE c.relnamespace = n.oid ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid, 'USAGE'::text) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid, 'USAGE'::text) ")
                , "AND has_schema_privilege(n.oid, 'USAGE'::text) ".length());

        // Parameters 10 and 11 are read here rather than 2 and 3, and the same locals feed both
        // halves of the UNION.
        String schemaPattern = (String) paramSource.getParameter(10);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }

        String tablePattern = (String) paramSource.getParameter(11);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }

        // UNION removes duplicates, collapsing those identical rows: five matching tables give one
        // xmin row, plus one oid row if any of them has relhasoids, and no rows at all when
        // nothing matches.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" UNION "), dratalix.redshiftutil.QueryStrings.offsetOf(" UNION "), " UNION ".length());

        // The second SELECT has its own WHERE, so the same filters are appended again below;
        // without them the oid row would be decided over every relation.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null,'oid',4::int2,'oid',10,4,0::int2,2::int2 ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null,'oid',4::int2,'oid',10,4,0::int2,2::int2 ")
                , "SELECT null,'oid',4::int2,'oid',10,4,0::int2,2::int2 ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ")
                , "FROM pg_catalog.pg_class c,pg_catalog.pg_namespace n ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE c.relnamespace = n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE c.relnamespace = n.oid ")
                , "WHERE c.relnamespace = n.oid ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND c.relhasoids ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND c.relhasoids ")
                , "AND c.relhasoids ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid, 'USAGE'::text)")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid, 'USAGE'::text)")
                , "AND has_schema_privilege(n.oid, 'USAGE'::text)".length());
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }

        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }

        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Lists the columns of a table's primary-key index with type oid, length and typmod, for
     * schema (10) and table (11) names compared with =.
     */
    static String getBestRowIdentifier(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat, attr.attname, attr.atttypid, attr.attlen,attr.atttypmod ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat, attr.attname, attr.atttypid, attr.attlen,attr.atttypmod ")
                , "SELECT null as cat, attr.attname, attr.atttypid, attr.attlen,attr.atttypmod ".length());
        // Joins are explicit, so the optional name filters go after WHERE i.indisprimary.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_class reltable ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_class reltable ")
                , "FROM pg_catalog.pg_class reltable ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("JOIN pg_catalog.pg_attribute attr ON (reltable.oid = attr.attrelid) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("JOIN pg_catalog.pg_attribute attr ON (reltable.oid = attr.attrelid) ")
                , "JOIN pg_catalog.pg_attribute attr ON (reltable.oid = attr.attrelid) ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("JOIN pg_catalog.pg_namespace namespace ON (reltable.relnamespace = namespace.oid)")
                , dratalix.redshiftutil.QueryStrings.offsetOf("JOIN pg_catalog.pg_namespace namespace ON (reltable.relnamespace = namespace.oid)")
                , "JOIN pg_catalog.pg_namespace namespace ON (reltable.relnamespace = namespace.oid)".length());
        // The leading spaces separate this JOIN from the ')' that ends the previous fragment.
        // _pg_expandarray turns indkey into one row per key entry with the attribute number in
        // field x, which the ON clause matches against attr.attnum.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("    JOIN (SELECT index.indexrelid, index.indrelid, index.indisprimary,  ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("    JOIN (SELECT index.indexrelid, index.indrelid, index.indisprimary,  ")
                , "    JOIN (SELECT index.indexrelid, index.indrelid, index.indisprimary,  ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("information_schema._pg_expandarray(index.indkey) AS keys ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("information_schema._pg_expandarray(index.indkey) AS keys ")
                , "information_schema._pg_expandarray(index.indkey) AS keys ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_index index) i ON (attr.attnum = (i.keys).x AND attr.attrelid = i.indrelid) ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_index index) i ON (attr.attnum = (i.keys).x AND attr.attrelid = i.indrelid) ")
                , "FROM pg_catalog.pg_index index) i ON (attr.attnum = (i.keys).x AND attr.attrelid = i.indrelid) ".length());
        // Only primary-key indexes remain; the trailing spaces separate this condition from a
        // following AND.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE i.indisprimary  ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE i.indisprimary  ")
                , "WHERE i.indisprimary  ".length());

        String schemaPattern = (String) paramSource.getParameter(10);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND namespace.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND namespace.nspname "), " AND namespace.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }

        String tablePattern = (String) paramSource.getParameter(11);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND reltable.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND reltable.relname "), " AND reltable.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }


        // Column 1 is null in every row, so this sort does not fix the order of the key columns.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("ORDER BY 1"), dratalix.redshiftutil.QueryStrings.offsetOf("ORDER BY 1"), "ORDER BY 1".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Same foreign-key join as getImportedKeys, filtered on both sides at once: 2 and 3 narrow the
     * referenced table, 6 and 7 the referencing one, and 5 is read too; every name is compared
     * with =.
     */
    static String getCrossReference(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0")
                , "SELECT distinct null as pkcat,n.nspname as pkschema,c.relname as pkname,a.attname as pkcolname,null as fkcat,fn.nspname as fkschema,fc.relname as fkname,fa.attname as fkcolname,s.n as kseq,CASE f.confupdtype WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE_RULE, CASE f.confdeltype WHEN 'c' THEN 0".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ")
                , "WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE_RULE,f.conname as fkkname,pr.conname as pkkname,(CASE WHEN NOT f.condeferrable THEN 7 WHEN f.condeferred THEN 5 ELSE 6 END) as defer ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),")
                , "FROM pg_catalog.pg_attribute a,pg_catalog.pg_attribute fa,pg_catalog.pg_class c,pg_catalog.pg_class fc,pg_catalog.pg_namespace n,pg_catalog.pg_namespace fn,pg_catalog.pg_constraint f left join pg_catalog.pg_constraint pr on(f.confrelid=pr.conrelid and pr.contype='p'),".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("(SELECT * FROM generate_series(1,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("(SELECT * FROM generate_series(1,")
                , "(SELECT * FROM generate_series(1,".length());
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n)")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n)")
                , ",1))s(n)".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ")
                , "WHERE fn.oid=fc.relnamespace AND n.oid=c.relnamespace AND c.oid=f.confrelid ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ")
                , "AND fc.oid=f.conrelid AND a.attrelid=f.confrelid AND fa.attrelid=f.conrelid AND a.attnum=f.confkey[s.n] ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND fa.attnum=f.conkey[s.n] ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND fa.attnum=f.conkey[s.n] ")
                , "AND fa.attnum=f.conkey[s.n] ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND f.contype='f' AND f.conkey[s.n]<>0 ")
                , "AND f.contype='f' AND f.conkey[s.n]<>0 ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("AND has_schema_privilege(n.oid,'USAGE')")
                , dratalix.redshiftutil.QueryStrings.offsetOf("AND has_schema_privilege(n.oid,'USAGE')")
                , "AND has_schema_privilege(n.oid,'USAGE')".length());

        final String primarySchema = (String) paramSource.getParameter(2); // primary schema name
        if (primarySchema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, primarySchema, conn.standardConformingStrings, false);
        }
        final String primaryTable = (String) paramSource.getParameter(3); // primary table name
        if (primaryTable != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, primaryTable, conn.standardConformingStrings, false);
        }

        final String foreignCatalog = (String) paramSource.getParameter(5);
        if (foreignCatalog != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fg "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fg "), " AND fg ".length());
            appendFilterValue(query, foreignCatalog, conn.standardConformingStrings, false);
        }
        final String foreignSchema = (String) paramSource.getParameter(6); // foreign schema name
        if (foreignSchema != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fn.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fn.nspname "), " AND fn.nspname ".length());
            appendFilterValue(query, foreignSchema, conn.standardConformingStrings, false);
        }
        final String foreignTable = (String) paramSource.getParameter(7); // foreign table name
        if (foreignTable != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND fc.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND fc.relname "), " AND fc.relname ".length());
            appendFilterValue(query, foreignTable, conn.standardConformingStrings, false);
        }

        // Sorts by the referencing side and key sequence, the same order as getImportedKeys.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" order by 5,6,7,9"), dratalix.redshiftutil.QueryStrings.offsetOf(" order by 5,6,7,9"), " order by 5,6,7,9".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }

    /**
     * Builds index rows per table. w holds relations passing the schema (2) and table (3) filters,
     * i unions check constraints with indexes, and each key position s.n is mapped to an attribute
     * of w. A third SELECT adds one statistics row per matching relation.
     */
    static String getIndexInfo(RedshiftImplConnection conn, ParameterSource paramSource, ResultSink resultSink) {
        StringBuilder query = conn.createBuilder();

        // pagesCol falls back to the table's relpages when i gives NULL pages, as check-constraint
        // rows do; ascdesc is always 'A' and cardinality always NULL.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null as cat,w.nspname as schem,w.relname as TabName,i.unique as non_unique,w.nspname as iqualifier,i.conname as iname,i.type,s.n as ordinalPos,a.attname as colname,'A'::char as ascdesc,NULL as cardinalityCol,COALESCE(i.pages,w.relpages) as pagesCol,i.consrc as FilterCondition ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null as cat,w.nspname as schem,w.relname as TabName,i.unique as non_unique,w.nspname as iqualifier,i.conname as iname,i.type,s.n as ordinalPos,a.attname as colname,'A'::char as ascdesc,NULL as cardinalityCol,COALESCE(i.pages,w.relpages) as pagesCol,i.consrc as FilterCondition ")
                , "SELECT null as cat,w.nspname as schem,w.relname as TabName,i.unique as non_unique,w.nspname as iqualifier,i.conname as iname,i.type,s.n as ordinalPos,a.attname as colname,'A'::char as ascdesc,NULL as cardinalityCol,COALESCE(i.pages,w.relpages) as pagesCol,i.consrc as FilterCondition ".length());
        // The filters are appended inside the w subquery before it is closed, so they restrict
        // which tables' indexes are read.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM (SELECT c.oid,c.relpages,null,n.nspname,c.relname FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c WHERE c.relnamespace=n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM (SELECT c.oid,c.relpages,null,n.nspname,c.relname FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c WHERE c.relnamespace=n.oid ")
                , "FROM (SELECT c.oid,c.relpages,null,n.nspname,c.relname FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c WHERE c.relnamespace=n.oid ".length());

        String schemaPattern = (String) paramSource.getParameter(2);
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }

        String tablePattern = (String) paramSource.getParameter(3);
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }

        // The trailing space of ")w " keeps the alias apart from LEFT JOIN.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(")w ")
                , dratalix.redshiftutil.QueryStrings.offsetOf(")w ")
                , ")w ".length());
        // Check constraints enter with type 3 and unique 1. conkey is joined into a
        // space-separated string and split back into a text array so both halves of the UNION
        // yield the same array type.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("LEFT JOIN(SELECT 3 AS type,NULL AS pages,1 AS unique,conrelid,conname,string_to_array(array_to_string(conkey,' '),' ')AS conkey,consrc ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("LEFT JOIN(SELECT 3 AS type,NULL AS pages,1 AS unique,conrelid,conname,string_to_array(array_to_string(conkey,' '),' ')AS conkey,consrc ")
                , "LEFT JOIN(SELECT 3 AS type,NULL AS pages,1 AS unique,conrelid,conname,string_to_array(array_to_string(conkey,' '),' ')AS conkey,consrc ".length());
        // Index type is 1, tableIndexClustered, for clustered indexes, 2, tableIndexHashed, for
        // the hash method, and 3 otherwise; non_unique is 0 for unique indexes, and the index
        // relation's name serves as conname.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_constraint WHERE contype='c' UNION SELECT CASE WHEN i.indisclustered THEN 1 WHEN m.amname='hash'THEN 2 ELSE 3 END,c.relpages,CASE WHEN i.indisunique THEN 0 ELSE 1 END,i.indrelid,c.relname,string_to_array(array_to_string(ARRAY[i.indkey],' '),' '),NULL ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_constraint WHERE contype='c' UNION SELECT CASE WHEN i.indisclustered THEN 1 WHEN m.amname='hash'THEN 2 ELSE 3 END,c.relpages,CASE WHEN i.indisunique THEN 0 ELSE 1 END,i.indrelid,c.relname,string_to_array(array_to_string(ARRAY[i.indkey],' '),' '),NULL ")
                , "FROM pg_catalog.pg_constraint WHERE contype='c' UNION SELECT CASE WHEN i.indisclustered THEN 1 WHEN m.amname='hash'THEN 2 ELSE 3 END,c.relpages,CASE WHEN i.indisunique THEN 0 ELSE 1 END,i.indrelid,c.relname,string_to_array(array_to_string(ARRAY[i.indkey],' '),' '),NULL ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("FROM pg_catalog.pg_index i LEFT JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid,pg_catalog.pg_am m WHERE m.oid=c.relam)i ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("FROM pg_catalog.pg_index i LEFT JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid,pg_catalog.pg_am m WHERE m.oid=c.relam)i ")
                , "FROM pg_catalog.pg_index i LEFT JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid,pg_catalog.pg_am m WHERE m.oid=c.relam)i ".length());
        // The LEFT JOIN keeps relations with no index or check, but the attribute match below
        // needs a non-null key entry, so such relations drop out of this half.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("ON(i.conrelid=w.oid),(SELECT * FROM generate_series(1,")
                , dratalix.redshiftutil.QueryStrings.offsetOf("ON(i.conrelid=w.oid),(SELECT * FROM generate_series(1,")
                , "ON(i.conrelid=w.oid),(SELECT * FROM generate_series(1,".length());

        // Here the series starts at 1 and the fragment ends with a comma, because pg_attribute a
        // follows as one more FROM item.
        query.append(conn.argCount).append(dratalix.redshiftutil.QueryStrings.toChars(",1))s(n),")
                , dratalix.redshiftutil.QueryStrings.offsetOf(",1))s(n),")
                , ",1))s(n),".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("pg_catalog.pg_attribute a ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("pg_catalog.pg_attribute a ")
                , "pg_catalog.pg_attribute a ".length());
        // Key entries are text, so the ::int2 cast is needed to compare them with attnum;
        // positions past an array's end are NULL and match nothing.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE a.attrelid=w.oid AND a.attnum=i.conkey[s.n]::int2 ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE a.attrelid=w.oid AND a.attnum=i.conkey[s.n]::int2 ")
                , "WHERE a.attrelid=w.oid AND a.attnum=i.conkey[s.n]::int2 ".length());

        // UNION also removes duplicate rows from the combined result.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("UNION ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("UNION ")
                , "UNION ".length());
        // One statistics row per matching relation: type (column 7) 0 is tableIndexStatistic,
        // non_unique and ordinal are 0, and the other index columns are null. It has the same 13
        // columns as the first SELECT, as UNION requires.
        query.append(dratalix.redshiftutil.QueryStrings.toChars("SELECT null,n.nspname,c.relname,0,null,null,0,0,null,null,null,null,null FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("SELECT null,n.nspname,c.relname,0,null,null,0,0,null,null,null,null,null FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c ")
                , "SELECT null,n.nspname,c.relname,0,null,null,0,0,null,null,null,null,null FROM pg_catalog.pg_namespace n,pg_catalog.pg_class c ".length());
        query.append(dratalix.redshiftutil.QueryStrings.toChars("WHERE c.relnamespace=n.oid ")
                , dratalix.redshiftutil.QueryStrings.offsetOf("WHERE c.relnamespace=n.oid ")
                , "WHERE c.relnamespace=n.oid ".length());

        // This branch has its own WHERE, so the filters are repeated to limit it to the same
        // relations as w.
        if (schemaPattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND n.nspname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND n.nspname "), " AND n.nspname ".length());
            appendFilterValue(query, schemaPattern, conn.standardConformingStrings, false);
        }
        if (tablePattern != null) {
            query.append(dratalix.redshiftutil.QueryStrings.toChars(" AND c.relname "), dratalix.redshiftutil.QueryStrings.offsetOf(" AND c.relname "), " AND c.relname ".length());
            appendFilterValue(query, tablePattern, conn.standardConformingStrings, false);
        }

        // Sorts by non_unique, type, index name and ordinal; statistics rows carry 0 in both of
        // the first two keys and no other row has type 0, so they come first.
        query.append(dratalix.redshiftutil.QueryStrings.toChars(" ORDER BY 4,7,6,8"), dratalix.redshiftutil.QueryStrings.offsetOf(" ORDER BY 4,7,6,8"), " ORDER BY 4,7,6,8".length());
        paramSource.clear();
        resultSink.close();
        return query.toString();
    }
}
