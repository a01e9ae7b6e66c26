/*
 * Keeps saved accounts in one SQLite table and maps each row to and from a UserModel. addUser
 * flattens a model into ContentValues and turns its userInfo JSON into text. getAllUsers reads
 * rows back by column position and parses that text into a JSONObject again. deleteUser removes a
 * row by id and getUserCount counts rows; all four open the database through the SQLiteOpenHelper,
 * which creates the table on first use.
 */
package com.belrivio.pp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class InfaMUDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mudb.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Table and column names used by onCreate, addUser and deleteUser; getAllUsers does not use
     * these names but relies on the column order declared in onCreate.
     */
    private static String TABLE_USERS = "users";
    private static String KEY_USERS_ID = "id";
    private static String KEY_USERS_ACCOUNT_NAME = "account_name";
    private static String KEY_USERS_USERNAME = "username";
    private static String KEY_USERS_PASSWORD = "password";
    private static String KEY_USERS_URL = "url";
    private static String KEY_USERS_USER_INFO = "user_info";
    private static String KEY_USERS_USER_ACCOUNT_TYPE = "account_type";
    private static String KEY_USERS_USER_M3U_URL = "m3u_url";
    private static String KEY_USERS_USER_M3U_EPG_URL = "m3u_epg_url";

    public InfaMUDBHelper (Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Column order here fixes the cursor indexes read in getAllUsers: id is 0, account_name 1,
        // username 2, password 3, url 4, user_info 5, account_type 6, m3u_url 7, m3u_epg_url 8.
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_USERS+"("
                + KEY_USERS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_USERS_ACCOUNT_NAME +" TEXT, "
                + KEY_USERS_USERNAME +  " TEXT, "
                + KEY_USERS_PASSWORD + " TEXT, "
                + KEY_USERS_URL + " TEXT, "
                + KEY_USERS_USER_INFO + " TEXT, "
                + KEY_USERS_USER_ACCOUNT_TYPE + " TEXT, "
                + KEY_USERS_USER_M3U_URL + " TEXT, "
                + KEY_USERS_USER_M3U_EPG_URL + " TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns every row as a UserModel in query order; an empty table or a null cursor gives an
     * empty list, never null.
     */
    public ArrayList<UserModel> getAllUsers(){

        ArrayList<UserModel> userList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_USERS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst() ) {
            do {
                UserModel userModel = new UserModel();
                // Indexes follow the CREATE TABLE column order in onCreate, so adding or
                // reordering columns there means changing these reads too.
                userModel.setId(cursor.getLong(0));
                userModel.setAccountName(cursor.getString(1));
                userModel.setUsername(cursor.getString(2));
                userModel.setPassword(cursor.getString(3));
                userModel.setUrl(cursor.getString(4));

                try {
                    // user_info is stored as JSON text; a null or empty value leaves userInfo
                    // null, and text that fails to parse is logged and also leaves it null, so one
                    // bad row does not stop the loop.
                    if(cursor.getString(5) != null && !cursor.getString(5).isEmpty()){
                        userModel.setUserInfo(new JSONObject(cursor.getString(5)));
                    }
                }catch (Exception exe) {
                    exe.printStackTrace();
                }

                userModel.setAccountType(cursor.getString(6));
                userModel.setm3uUrl(cursor.getString(7));
                userModel.setM3uEpgUrl(cursor.getString(8));
                // Adding user to list
                userList.add(userModel);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return userList;
    }

    /**
     * Deletes the row whose id matches and returns true when at least one row was removed, false
     * for an unknown id.
     */
    public boolean deleteUser(int id){

        SQLiteDatabase db = this.getReadableDatabase();
        int success = db.delete(TABLE_USERS, KEY_USERS_ID + " = ?", new String[] { String.valueOf(id) });
        return (success > 0);

    }

    /**
     * Inserts a new row without an id, so SQLite assigns the next AUTOINCREMENT value; returns
     * true for a row id above zero, since insert returns -1 on failure.
     */
    public boolean addUser(UserModel userModel){

        ContentValues values = new ContentValues();
        values.put(KEY_USERS_ACCOUNT_NAME, userModel.
                accountName);
        values.put(KEY_USERS_USERNAME, userModel.username);
        values.put(KEY_USERS_PASSWORD, userModel.password);
        values.put(KEY_USERS_URL, userModel.url);
        try{
            // A null userInfo makes toString throw; the exception is swallowed and user_info is
            // left out, so the row stores NULL there and getAllUsers later leaves userInfo null.
            values.put(KEY_USERS_USER_INFO, userModel.userInfo.toString());
        }catch (Exception e){}
        values.put(KEY_USERS_USER_ACCOUNT_TYPE, userModel.accountType);
        values.put(KEY_USERS_USER_M3U_URL, userModel.m3uUrl);
        values.put(KEY_USERS_USER_M3U_EPG_URL, userModel.m3uEpgUrl);

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        long rowInsertSuccess = db.insert(TABLE_USERS, null, values);
        return rowInsertSuccess > 0;
    }

    /**
     * Counts rows by running a full select and taking the cursor's row count; the result stays -1
     * only if getCount throws.
     */
    public int getUserCount() {
        int rowNumbers = -1;
        String countQuery = "SELECT  * FROM " + TABLE_USERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        try {
            rowNumbers = cursor.getCount();
        }catch (Exception e){
        }
        cursor.close();
        // return count
        return rowNumbers;
    }

    /**
     * Holder for one account row; its fields are package-visible and are read and written directly
     * by InfaMUDBHelper, InfaUserAdapter and InfaValidateLoginTask as well as through the
     * accessors.
     */
    public static class UserModel{
        long id ;
        String accountName;
        String username;
        String password;
        String url;
        /**
         * Set from stored user_info text or by a successful xc check in InfaValidateLoginTask, and
         * null when neither happened.
         */
        JSONObject userInfo;
        /**
         * After a successful login this is xc or m3u; url belongs to the xc type, m3uUrl and
         * m3uEpgUrl to the m3u type.
         */
        String accountType;
        String m3uUrl;
        String m3uEpgUrl;

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public String getm3uUrl() {
            return m3uUrl;
        }

        public void setm3uUrl(String m3uUrl) {
            this.m3uUrl = m3uUrl;
        }

        public String getM3uEpgUrl() {
            return m3uEpgUrl;
        }

        public void setM3uEpgUrl(String m3uEpgUrl) {
            this.m3uEpgUrl = m3uEpgUrl;
        }

        public JSONObject getUserInfo() {
            return userInfo;
        }

        public void setUserInfo(JSONObject userInfo) {
            this.userInfo = userInfo;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
