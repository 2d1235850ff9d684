package com.zalrotix.seoulbus.migration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.legacy.LegacyFavoriteSyncManager;

import executor.BackgroundExecutor;
import prefs.AppPreferences;

/**
 * Migration of the stored older favourites to the station data of a mapper version: the local
 * changes are sent to the server's older favourites sync, whose reply carries the ids of the current
 * data and is merged into the local table. The mapper version is stored once it has run
 * ("used_migration_api_version"); while it runs, or after it failed, "must_retry_migration_when_reboot"
 * is set so that the next start runs it again.
 */
public class MigrationManager {

    private static final String KEY_VERSION = "used_migration_api_version";
    private static final String KEY_RETRY = "must_retry_migration_when_reboot";

    private static MigrationManager instance;

    private MigrationManager() {
    }

    public static synchronized MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getInstance());
    }

    /** Forgets the migrated version, so the next check migrates again. */
    public void reset() {
        AppPreferences.apply(prefs().edit().remove(KEY_VERSION).remove(KEY_RETRY));
    }

    /**
     * Runs the migration off the main thread (a retry asks the server even with nothing to send) and
     * sends done on the handler when it is over. On failure
     * the builder's dialog tells so first, and the retry flag stays set.
     */
    public void migrate(final Handler handler, final Message done, final String mapperVersion,
            final boolean mustRetry, final AlertDialog.Builder builder) {
        AppPreferences.apply(prefs().edit().putBoolean(KEY_RETRY, true));
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = LegacyFavoriteSyncManager.getInstance().sync(!mustRetry);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            AppPreferences.apply(prefs().edit()
                                    .putString(KEY_VERSION, mapperVersion == null ? "" : mapperVersion)
                                    .putBoolean(KEY_RETRY, false));
                            handler.sendMessage(done);
                            return;
                        }
                        try {
                            builder.setTitle(R.string.migration_failed_title);
                            builder.setMessage(R.string.migration_failed_message);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.sendMessage(done);
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            handler.sendMessage(done);
                        }
                    }
                });
            }
        });
    }
}
