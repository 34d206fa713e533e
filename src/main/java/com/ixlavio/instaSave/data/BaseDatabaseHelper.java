package com.ixlavio.instaSave.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Creates the tables from the schema shipped in assets/schema.sql, one statement per ';' outside
 * quotes. Every statement is CREATE TABLE IF NOT EXISTS, so running it again changes nothing.
 */
public class BaseDatabaseHelper extends SQLiteOpenHelper {
    private static final String SCHEMA = "schema.sql";

    private final Context context;

    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String schema = IoUtils.readAll(context.getAssets().open(SCHEMA));
            for (String statement : IoUtils.splitOutsideQuotes(schema, ';')) {
                if (!statement.isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            throw new SQLiteException("cannot read " + SCHEMA + ": " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
