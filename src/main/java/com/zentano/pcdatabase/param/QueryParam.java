/*
 * Fluent holder for the arguments of a select. Each setter returns this, so calls can be chained,
 * and each getter returns its part exactly as it was set.
 */
package com.zentano.pcdatabase.param;

/**
 * The parts of a select on an entity's table; unset parts are null and left out of the query.
 */
public class QueryParam {
    private boolean distinct;
    private String[] columns;
    private String selection;
    private String[] selectionArgs;
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;

    public boolean isDistinct() {
        return distinct;
    }

    public String[] getColumns() {
        return columns;
    }

    public QueryParam setColumns(String[] columns) {
        this.columns = columns;
        return this;
    }

    public String getSelection() {
        return selection;
    }

    public QueryParam setSelection(String selection) {
        this.selection = selection;
        return this;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    /**
     * Values for the "?" in the selection.
     */
    public QueryParam setSelectionArgs(String[] selectionArgs) {
        // Bound in order, the first "?" taking element 0; for example, "age > ? and city = ?"
        // takes {"18", "a"}.
        this.selectionArgs = selectionArgs;
        return this;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getHaving() {
        return having;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Raw ordering text such as "time desc".
     */
    public QueryParam setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String getLimit() {
        return limit;
    }

    /**
     * A string, so it can hold a count such as "10" or an offset form such as "20,10".
     */
    public QueryParam setLimit(String limit) {
        this.limit = limit;
        return this;
    }
}
