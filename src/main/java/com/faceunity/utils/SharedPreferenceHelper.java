/*
 * Wraps Android SharedPreferences in static methods. init stores the application context, and
 * until it runs every write does nothing and every read returns its default, null or zero. Methods
 * without a fileFlag read and write the single file FACE_UNITITY_SETTING, while the fileFlag
 * methods open any named file. Single-key writes to the default file use commit, which blocks
 * until saved, whereas the three-argument saveSetString uses apply.
 */
package com.faceunity.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地化
 */
public class SharedPreferenceHelper {
    /**
     * This is the preferences file behind every method that takes no fileFlag, clear included.
     */
    public static final String FACE_UNITITY_SETTING = "face_unitity_setting";
    private static final String TAG = SharedPreferenceHelper.class.getSimpleName();
    /**
     * Set by init and null until then; every public method checks it, directly or through getSp,
     * before touching storage.
     */
    private static Context mContext;

    /**
     * A null context is ignored and leaves the helper uninitialised. Keeping getApplicationContext
     * stops the static field from holding an Activity alive.
     */
    public static void init( @NonNull Context context ) {
        if ( context == null ){
            return;
        }
        mContext = context.getApplicationContext();
    }

    /**
     * This does no null check of its own, so each caller tests mContext before calling it.
     */
    private static SharedPreferences.Editor getEditor(){
        return mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE ).edit();
    }

    /**
     * Returns null instead of throwing when init has not run, and the fileFlag methods turn that
     * into a no-op, null or false.
     */
    private static SharedPreferences getSp(@NonNull String fileFlag) {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences( fileFlag, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(@NonNull String fileFlag){
        SharedPreferences sharedPreferences = getSp(fileFlag) ;
        if ( sharedPreferences == null ){
            return null ;
        }
        return sharedPreferences.edit();
    }

    private static SharedPreferences getSp() {
        if ( mContext == null ){
            return null ;
        }
        return mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE );
    }

    /**
     * commit writes on the calling thread. Its boolean result is dropped here and in the other
     * single-key save methods.
     */
    public static void saveString( @NonNull String key , @NonNull String value ) {
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor();
        editor.putString( key , value ) ;
        editor.commit() ;
    }
    public static void saveSetString( @NonNull String key , @NonNull Set<String> values ){
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putStringSet( key , values ) ;
        editor.commit() ;
    }

    public static void saveInt( @NonNull String key , int value ) {
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putInt( key , value ) ;
        editor.commit() ;
    }


    public static void saveBoolean( @NonNull String key , boolean value ) {
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putBoolean( key , value ) ;
        editor.commit() ;
    }

    public static void saveFloat( @NonNull String key , float value ) {
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putFloat( key , value ) ;
        editor.commit() ;
    }

    public static void saveLong( @NonNull String key , long value ){
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putLong( key , value ) ;
        editor.commit() ;
    }
    /**
     * The key gets the prefix ChannelId_, so key abc is stored as ChannelId_abc. Read it back
     * through getChannelData, which adds the same prefix.
     */
    public static void saveChannelData(@NonNull String key, @NonNull String value) {
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.putString( "ChannelId_" + key , value ) ;
        editor.commit() ;
    }

    /**
     * Returns an empty string when nothing is stored, but null when init has not run.
     */
    public static String getChannelData(@NonNull String key) {
        if ( mContext == null ){
            return null ;
        }
        return getSp().getString("ChannelId_" + key , "");
    }


    /**
     * Unlike the one-argument overload, this returns default_value both when uninitialised and
     * when the key is missing.
     */
    public static String getString( @NonNull String whitch , String default_value ) {
        if ( mContext == null ){
            return default_value ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getString( whitch , default_value );
    }

    public static String getString(@NonNull String whitch) {
        if ( mContext == null ){
            return null ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getString( whitch , "");
    }

    /**
     * A stored 0 and a missing key both return 0, so the two cannot be told apart.
     */
    public static int getInt( @NonNull String whitch ) {
        if ( mContext == null ){
            return 0 ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getInt( whitch , 0 );
    }

    public static float getFloat( @NonNull String whitch , float default_value ) {
        if ( mContext == null ){
            return default_value ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getFloat( whitch , default_value );
    }


    public static boolean getBoolean(@NonNull String which) {
        return getBoolean(which , false);
    }

    public static boolean getBoolean( @NonNull String whitch , @NonNull boolean default_value ) {
        if ( mContext == null ){
            return default_value ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getBoolean( whitch , default_value);
    }

    public static long getLong( @NonNull String which ){
        if ( mContext == null ){
            return 0L ;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences( FACE_UNITITY_SETTING , Context.MODE_PRIVATE  );
        return sharedPreferences.getLong( which , 0L ) ;
    }

    /**
     * Empties only the default file; files written through the fileFlag methods keep their
     * entries.
     */
    public static void clear(){
        if ( mContext == null ){
            return ;
        }
        SharedPreferences.Editor editor = getEditor() ;
        editor.clear() ;
        editor.commit() ;
    }

    /**
     * Returns null both when uninitialised and when the key holds no set.
     */
    public static Set<String> getSetString( @NonNull String which ) {
        if ( mContext == null ){
            return null ;
        }
        return getSp().getStringSet( which , null ) ;
    }

    /**
     * 读取一个文件中存储的所有参数
     * @param fileFlag
     * @param whichParam
     * @return
     */
    public static List<Set<String>> getAllSetString(@NonNull String fileFlag , @NonNull String whichParam ){
        SharedPreferences sharedPreferences = getSp( fileFlag );
        if ( sharedPreferences == null ){
            return null ;
        }
        // Scans every entry of the named file and keeps the sets whose key starts with whichParam.
        // For example, if style1 and style2 hold sets and style3 holds a string, whichParam style
        // returns two sets. The list follows the map's iteration order, not key order, and is
        // empty when nothing matches.
        Map<String , ? > all = sharedPreferences.getAll() ;
        List<Set<String>> result = new ArrayList<>() ;
        for ( String  key : all.keySet() ){
            Object value = all.get( key ) ;
            // The unchecked cast holds because putStringSet only ever stores sets of strings.
            if ( value instanceof  Set && key.startsWith( whichParam )){
                result.add((Set<String>) value ) ;
            }
        }
        return result ;
    }

    /**
     * 文件方式存储参数
     * @param fileFlag
     * @param whichType
     * @param setString
     */
    public static void saveSetString( @NonNull String fileFlag , @NonNull String whichType , @NonNull Set<String> setString ) {
        // Same name as the two-argument saveSetString, but this writes whichType into the file
        // named by fileFlag rather than the default file.
        SharedPreferences.Editor editor = getEditor(fileFlag);
        if ( editor == null ){
            return;
        }
        editor.putStringSet( whichType , setString) ;
        // apply saves to disk in the background and reports no result, unlike the commit used
        // elsewhere.
        editor.apply();
    }


    /**
     * Returns false when init has not run; otherwise it returns the commit result of removing the
     * key from the named file.
     */
    public static boolean removeValue(@NonNull String fileFlag , @NonNull String which ) {
        SharedPreferences.Editor editor = getEditor( fileFlag ) ;
        if ( editor == null ){
            return false ;
        }
        editor.remove( which ) ;
        return editor.commit() ;
    }

}
