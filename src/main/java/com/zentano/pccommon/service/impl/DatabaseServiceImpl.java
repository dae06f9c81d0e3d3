/*
 * Creates and caches one IPcDatabase per database name, building its table configuration from the
 * entity classes passed to init.
 */
package com.zentano.pccommon.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcdatabase.PcDatabase;
import com.zentano.pcdatabase.annotation.parse.DbAnnotationParser;
import com.zentano.pcdatabase.annotation.parse.IDbAnnotationParser;

import java.util.HashMap;
import java.util.Map;

class DatabaseServiceImpl implements IDatabaseService{

    private static final String TAG = "DatabaseServiceImpl";
    private Map<String, IPcDatabase> mDbMap = new HashMap<>();

    private DatabaseServiceImpl () {

    }

    @Override
    public void init(Context context, String dbName, int version, Class<?>... classes) {
        // An empty name, a version below 1 or a null class array makes init do nothing, and later
        // getDatabase calls for that name return null.
        if(TextUtils.isEmpty(dbName) || version < 1 || classes == null) {
            return;
        }
        // A second init with a name that is already cached is ignored, even if its version or
        // classes differ. The first configuration stays in use.
        if(getDatabase(dbName) != null) {
            return;
        }
        IDbAnnotationParser annotationParser = new DbAnnotationParser();
        annotationParser.initDbConfig(classes);
        PcDatabase.DbHelper dbHelper = new PcDatabase.DbHelper(context, dbName, version, annotationParser);
        IPcDatabase pcDatabase = new PcDatabase(dbHelper);
        mDbMap.put(dbName, pcDatabase);
    }

    @Override
    public IPcDatabase getDatabase(String dbName) {
        return mDbMap.get(dbName);
    }
}
