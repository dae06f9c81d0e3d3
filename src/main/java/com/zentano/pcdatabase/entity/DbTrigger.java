/*
 * Describes one trigger by name, table, optional WHEN text, body statement, timing and operation,
 * and builds its CREATE TRIGGER IF NOT EXISTS statement. When a required part is missing,
 * generateSql returns null instead.
 */
package com.zentano.pcdatabase.entity;

import android.text.TextUtils;

public class DbTrigger {
    public static final int TYPE_INSERT = 0;
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_DELETE = 2;

    private String mName;
    private String mTableName;
    private String mWhen;
    private String mDoSql;
    private boolean isAfter = true;
    private int mOperationType;

    public DbTrigger(String name, String tableName, String when, String doSql, boolean isAfter, int operationType) {
        mName = name;
        mTableName = tableName;
        mWhen = when;
        mDoSql = doSql;
        this.isAfter = isAfter;
        mOperationType = operationType;
    }

    /**
     * 生成sql
     * create trigger trigger_name after/before insert on table_name when/where... begin ... end
     */
    public String generateSql() {
        // Name, table and body are required. A null or empty value in any of them gives null,
        // while mWhen may be empty.
        if (!TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mTableName) && !TextUtils.isEmpty(mDoSql)) {
            String operaStr = getOperationStr(mOperationType);
            // Any operation type other than the three TYPE_ constants has no keyword, so no
            // statement is built.
            if (TextUtils.isEmpty(operaStr)) {
                return null;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("create trigger if not exists ")
                    .append(mName)
                    .append(isAfter ? " after " : " before ").append(operaStr).append(mTableName)
                    .append(" for each row");
            // mWhen is appended verbatim and must carry its own WHEN keyword.
            if (!TextUtils.isEmpty(mWhen)) {
                builder.append(" ").append(mWhen);
            }
            // The closing semicolon of the body is added here.
            builder.append(" begin ").append(mDoSql).append("; end;");
            return builder.toString();
        } else {
            return null;
        }
    }

    //insert on
    private String getOperationStr(int operationType) {
        // Maps each TYPE_ constant to its keyword followed by "on ".
        switch (operationType) {
            case TYPE_INSERT:
                return "insert on ";
            case TYPE_UPDATE:
                return "update on ";
            case TYPE_DELETE:
                return "delete on ";
            default:
                return null;
        }
    }
}
