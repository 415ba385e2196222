/*
 * Builds one WaspDb in the app's files folder and hands it to five stores, each of which opens its
 * own table in it by name; getInstance creates the single instance on its first call.
 */
package storage;

import android.content.Context;

import java.io.File;

import net.rehacktive.waspdb.WaspDb;

import data.ArticleData;
import entity.GlobalExtraData;

/**
 * The app's database, kept in the app's data folder, with one store per kind of record.
 */
public class DatabaseHelper {
    /**
     * Set once by getInstance and then kept for the life of the process.
     */
    private static DatabaseHelper instance;

    public final OrderStorage orders;
    public final ChatChannelStorage channels;
    public final ChatMessageStorage messages;
    public final WaspStorage<ArticleData> articles;
    public final WaspStorage<GlobalExtraData> globalExtras;

    /**
     * Opens the database with what an earlier run stored in it.
     */
    DatabaseHelper(Context context) {
        WaspDb db = new WaspDb(new File(context.getFilesDir(), "database"));
        orders = new OrderStorage(db);
        channels = new ChatChannelStorage(db);
        messages = new ChatMessageStorage(db);
        articles = new WaspStorage<ArticleData>(db) {
            @Override
            protected String getTableName() {
                return "articles";
            }
        };
        globalExtras = new WaspStorage<GlobalExtraData>(db) {
            @Override
            protected String getTableName() {
                return "globalExtras";
            }
        };
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the instance, which outlives every screen, keeps no
            // activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void clearAll() {
        // This is the same monitor a static synchronized method uses, so it also excludes
        // getInstance and WaspStorage.merge: no merge can run while the tables are being cleared.
        synchronized (DatabaseHelper.class) {
            orders.clear();
            channels.clear();
            messages.clear();
            articles.clear();
            globalExtras.clear();
        }
    }
}
