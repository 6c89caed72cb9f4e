/*
 * Runs a one-time cleanup of the "__leanplum__" shared preferences. If no migration marker is
 * stored yet, it deletes any stored deviceId and records marker "1", so later runs skip the work.
 * A single lazily created instance captures Unity's current activity when it is built. Migrate
 * then reads and writes the preferences through that activity's application context.
 */
package com.renririo.leanplum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LeanplumMigration
{
    private static final String TAG = "LeanplumMigration";
    private static final String LEANPLUM = "__leanplum__";
    private static final String DEVICE_ID = "deviceId";
    private static final String MIGRATION_VERSION = "LeanplumRenririoMigrationVersion";

    private static LeanplumMigration _instance;

    public static LeanplumMigration getInstance()
    {
        if ( _instance == null )
        {
            _instance = new LeanplumMigration();
        }
        return _instance;
    }

    public LeanplumMigration()
    {
        Log.v( TAG, "Init" );
        // The activity is captured once, so Migrate always uses whichever activity was current
        // when the instance was first built.
        mActivity = UnityPlayer.currentActivity;
    }

    private Activity mActivity = null;

    public void Migrate()
    {
        SharedPreferences sharedPreferences = mActivity.getApplicationContext().getSharedPreferences( LEANPLUM, Context.MODE_PRIVATE );

        // check migration version
        String migrationVersion = sharedPreferences.getString( MIGRATION_VERSION, "0" );

        // A missing marker reads as "0". Any other stored value, such as "1", means the cleanup
        // already ran.
        if ( migrationVersion.equals( "0" ) )
        {
            Log.v( TAG, "MIGRATION_VERSION == 0" );

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( sharedPreferences.getString( DEVICE_ID, null ) != null )
            {
                Log.v( TAG, "REMOVE DEVICE_ID" );
                editor.remove( DEVICE_ID );
            }

            Log.v( TAG, "SET MIGRATION_VERSION = 1" );
            editor.putString( MIGRATION_VERSION, "1" );
            // The removal and the new marker go out in one synchronous commit, so both are
            // persisted together before Migrate returns.
            editor.commit();
            Log.v( TAG, "SharedPreferences SAVED" );
        }
    }
}
