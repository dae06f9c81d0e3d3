/*
 * Exercises the annotation-driven SQLite layer in two ways. The first test gets the database
 * service from CommonServiceManager, registers the download database, and takes DownloadEntity
 * rows through insert, selection query, update, a conflicting insert and delete. The second writes
 * a version-1 file by hand and then opens it through PcDatabase.DbHelper at version 2, with a
 * parser fed two annotated classes. The upgrade must add the newer column and table before the
 * inserts can succeed.
 */
package com.zentano.pcdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zentano.ossloaderbase.data.DbConfig;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;
import com.zentano.pcdatabase.annotation.parse.DbAnnotationParser;
import com.zentano.pcdatabase.param.QueryParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PcDatabaseTest {

    @Test
    public void downloadRowsRoundTripThroughDatabaseService() {
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        service.init(RuntimeEnvironment.getApplication(), "round_trip.db", DbConfig.DOWNLOAD_DB_VERSION, DbConfig.getDownloadDbClass());
        IPcDatabase db = service.getDatabase("round_trip.db");

        db.insert(Arrays.asList(
                new DownloadEntity(1, "bucket", "voice/1.aac", "1.aac", DownloadEntity.INIT_STATE, true),
                new DownloadEntity(2, "bucket", "voice/2.aac", "2.aac", DownloadEntity.INIT_STATE, false)),
                IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);

        QueryParam byName = new QueryParam().setSelection(DownloadEntity.COLUMN_REMOTE_NAME + " = ?")
                .setSelectionArgs(new String[]{"voice/2.aac"});
        List<DownloadEntity> found = db.query(byName, DownloadEntity.class);
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).getDownloadId());
        assertEquals("2.aac", found.get(0).getFileName());

        ContentValues values = new ContentValues();
        values.put(DownloadEntity.COLUMN_STATE, DownloadEntity.SUCCESS_STATE);
        // The where clause is raw SQL with no arguments, and it moves only the row with download
        // id 1 to the success state.
        db.update(values, DownloadEntity.COLUMN_DOWNLOAD_ID + " = 1", DownloadEntity.class);
        // download_id is unique: an ignored insert keeps the stored row
        assertEquals(-1, db.insert(Collections.singletonList(
                new DownloadEntity(1, "bucket", "other", "x", DownloadEntity.INIT_STATE, true)),
                IPcDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT));
        // Only row 1 was updated, so exactly one row matches the success state. Its remote name is
        // still voice/1.aac rather than the skipped row's other, which shows the ignore insert
        // changed nothing.
        List<DownloadEntity> done = db.query(new QueryParam().setSelection(DownloadEntity.COLUMN_STATE + " = " + DownloadEntity.SUCCESS_STATE), DownloadEntity.class);
        assertEquals(1, done.size());
        assertEquals("voice/1.aac", done.get(0).getRemoteName());

        // delete returns the count of removed rows. A null QueryParam then reads the whole table,
        // which must leave row 1 alone.
        assertEquals(1, db.delete(DownloadEntity.COLUMN_DOWNLOAD_ID + " = 2", DownloadEntity.class));
        assertEquals(1, db.query(null, DownloadEntity.class).size());
    }

    /**
     * At version 1, Note has only its unique note_id column. text carries addedVersion 2, so the
     * upgrade has to add that column to the existing table.
     */
    @DbEntity(tableName = "note")
    public static class Note {
        @DbFiled(dbColumnName = "note_id", isUnique = true)
        public long noteId;
        @DbFiled(addedVersion = 2)
        public String text;
    }

    /**
     * The whole Tag table is marked as added in version 2, so it is absent from the hand-made file
     * and has to be created during the upgrade. Its unique name makes a second ignore insert of
     * the same tag return -1.
     */
    @DbEntity(addedVersion = 2)
    public static class Tag {
        @DbFiled(isUnique = true)
        public String name;
    }

    @Test
    public void upgradeAddsNewerColumnsAndTables() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("upgrade.db");
        file.getParentFile().mkdirs();
        // The version-1 database as an older build left it
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table note (note_id integer unique)");
        // The stored version of 1, opened by a helper built for version 2, makes this an upgrade
        // from 1 to 2 rather than a fresh creation of the tables.
        old.setVersion(1);
        old.close();

        DbAnnotationParser parser = new DbAnnotationParser();
        parser.initDbConfig(Note.class, Tag.class);
        PcDatabase db = new PcDatabase(new PcDatabase.DbHelper(context, "upgrade.db", 2, parser));
        Note note = new Note();
        note.noteId = 7;
        note.text = "hello";
        assertNotEquals(-1, db.insert(Collections.singletonList(note), IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT));
        // Reading back "hello" shows that the upgrade created the text column and that it stores
        // values.
        assertEquals("hello", db.query(null, Note.class).get(0).text);
        Tag tag = new Tag();
        tag.name = "music";
        assertNotEquals(-1, db.insert(Collections.singletonList(tag), IPcDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT));
        assertEquals(-1, db.insert(Collections.singletonList(tag), IPcDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT));
    }
}
