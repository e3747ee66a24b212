/*
 * Stand-in for the platform's parsed manifest header: its clauses in order.
 */
package com.zalnoren.util.manparser;

import java.util.List;

public class ManifestHeader {
    private final List<ManifestClause> clauses;

    ManifestHeader(List<ManifestClause> clauses) {
        this.clauses = clauses;
    }

    public List asList() {
        return clauses;
    }

    public ManifestClause[] getClauses() {
        return clauses.toArray(new ManifestClause[clauses.size()]);
    }
}
