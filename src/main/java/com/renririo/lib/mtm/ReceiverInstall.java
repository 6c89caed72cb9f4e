/*
 * Handles an install broadcast by writing its "referrer" extra to Referrer.dat in internal
 * storage, creating the folder if needed. When the extra is absent, the literal text "null" is
 * written. Each broadcast overwrites the previous file, and write errors are only printed.
 */
package com.renririo.lib.mtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiverInstall extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.v( "MTM", "Recieve install" );

        Bundle extras = intent.getExtras();
        String referrerString = "null";
        if ( ( extras != null ) && ( extras.containsKey( "referrer" ) ) )
        {
            referrerString = extras.getString( "referrer" );
        }

        // The result is a "files" folder nested inside the app's own files directory.
        String sDirectoryName = context.getFilesDir() + "/files/";
        File myDirectory = new File( sDirectoryName );
        if ( !myDirectory.exists() )
        {
            myDirectory.mkdirs();
        }
        try
        {
            File referrerFile = new File( sDirectoryName, "Referrer.dat" );
            try ( FileOutputStream fileOutput = new FileOutputStream( referrerFile ) )
            {
                // getBytes encodes with the platform default charset.
                fileOutput.write( referrerString.getBytes() );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
}
