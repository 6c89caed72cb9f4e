/*
 * Fetches an image over HTTP and decodes it into a Bitmap, retrying after a randomized wait when
 * an attempt yields nothing. Download runs the retry loop, DownloadBitmap makes one connection and
 * reads the body through ReadByteArray, and CalcTimeout with RandomBetween sizes each wait from
 * the public tuning fields, which callers may set before downloading.
 */
package com.renririo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.leanplum.internal.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader
{
    /**
     * Half of this, by integer division, is the base wait in milliseconds; the random part adds up
     * to about that half again.
     */
    public int MaxRetryDelay = 1500;

    public int MaxRetryCount = 3;

    public int RetryBigIncAttempt = 3;

    public int RetryBigIncCoef = 3;


    /**
     * Blocks the caller for the network time plus the waits, and returns null when every attempt
     * fails.
     */
    public Bitmap Download(String url)
    {
        Bitmap res = null;

        int attempt = 1;
        while (attempt <= MaxRetryCount)
        {
            if (attempt != 1)
                Log.i(String.format("Retry %d download image:%s", attempt, url));

            res = DownloadBitmap(url);

            if (res != null)
                break;

            // No wait follows the final attempt, because the loop ends right after it.
            if (attempt < MaxRetryCount)
            {
                try
                {
                    int delay = CalcTimeout(attempt);
                    Log.i(String.format("Wait %s", delay));
                    Thread.sleep(delay);
                }
                catch (InterruptedException e)
                {
                    // The interruption is only logged, and the loop goes on to the next attempt.
                    Log.e("Error retry delay", e.getMessage());
                }
            }
            attempt++;
        }

        return res;
    }

    private Bitmap DownloadBitmap(String url)
    {
        InputStream inputStream = null;
        try
        {
            HttpURLConnection connect = (HttpURLConnection)new URL(url).openConnection();
            connect.setConnectTimeout(5000);
            connect.setReadTimeout(5000);
            inputStream = connect.getInputStream();
            byte[] buffer = ReadByteArray(inputStream);
            // decodeByteArray returns null for bytes it cannot decode, which Download treats as a
            // failed attempt.
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }
        catch (Exception e)
        {
            Log.e(String.format("Error loading image:%s Error message:%s", url, e.getMessage()));
            return null;
        }
        finally
        {
            CloseStream(inputStream);
        }
    }

    private void CloseStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                Log.e("Error close input stream:", e.getMessage());
            }
        }
    }

    private byte[] ReadByteArray(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1)
        {
            result.write(buffer, 0, length);
        }
        result.flush();
        return result.toByteArray();
    }

    private int CalcTimeout(int attempt)
    {
        // Example: 1500 / 2 gives 750, plus a random 0 to just under 751, so 750 to 1500 ms after
        // the cast.
        double res = MaxRetryDelay / 2;
        res += RandomBetween(0, res);

        if (attempt % RetryBigIncAttempt == 0)
            res *= RetryBigIncCoef;

        return (int)res;
    }

    private double RandomBetween(double min, double max)
    {
        // Adding 1 to the span puts the result from min up to just under max + 1.
        return Math.random() * ((max - min) + 1) + min;
    }

}
