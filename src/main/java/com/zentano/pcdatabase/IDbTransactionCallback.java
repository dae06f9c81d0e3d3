package com.zentano.pcdatabase;

/**
 * 该方法在事务中被调用，抛出异常时，自动回滚事务。<br/>
 * 如果处理成功需要手动提交事务，否则回滚事务，不更新数据库<br/>
 * 另外：在该方法中不能进行异步处理（可能导致事务未完成就提交了导致事务混乱）<br/>
 * <br/>
 *
 * 示例：<br/>
 * dbManager.doTransaction(db -> {
 *
 *         List<ContentValues> contentValue = db.queryContent(new QueryParam().setSelection(selection), EnumState.class);
 *         if (contentValue != null && !contentValue.isEmpty()) {
 *             Log.d("InstrumentedTest", "doTransaction");
 *             for (ContentValues contentItem : contentValue) {
 *                 contentItem.put("name", 100 + ((int) contentItem.get("name")));
 *                 db.update(contentItem, selection, EnumState.class);
 *             }
 *         }
 *
 *         return true;
 * });
 */

public interface IDbTransactionCallback {

    /**
     * Return true to commit. Returning false or throwing leaves the transaction unmarked, so it
     * rolls back when it ends. The db passed in shares the transaction's connection, and its
     * doTransaction does nothing.
     */
    boolean onTransaction(IPcDatabase db);

}
