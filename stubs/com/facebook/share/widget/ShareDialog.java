// Stand-in for the Facebook SDK's share dialog: it shares natively only through the Facebook app
// (com.facebook.katana); when shown it logs each photo's size under tag "Facebook".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog
{
    public enum Mode { NATIVE }

    private static final String FACEBOOK_APP = "com.facebook.katana";
    private final Activity activity;

    public ShareDialog(Activity activity)
    {
        this.activity = activity;
    }

    public boolean canShow(SharePhotoContent content, Mode mode)
    {
        try
        {
            activity.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public void show(SharePhotoContent content, Mode mode)
    {
        if (!canShow(content, mode))
        {
            Log.w("Facebook", "cannot show the share dialog: the Facebook app is not installed");
            return;
        }
        // Nothing is shown or shared here: each photo is only logged, where the Facebook SDK opens
        // its share dialog.
        for (SharePhoto photo : content.getPhotos())
        {
            Bitmap bitmap = photo.getBitmap();
            Log.i("Facebook", bitmap == null ? "share photo with no image" : "share photo " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
