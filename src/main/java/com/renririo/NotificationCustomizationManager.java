/*
 * Applies custom collapsed and expanded layouts to a push notification builder, driven by string
 * flags and values in the message extras. Customize stores the context, resets the per-call flags,
 * downloads any remote backgrounds through BitmapDownloader before either view is built, then
 * fills RemoteViews from the app's notification_small and notification_large layouts. The view
 * builders read the download results from shared fields, so DownloadBackgrounds must run first,
 * and the bitmaps are cleared when Customize returns. Every option is read as a string: flags
 * count only when they read true, and blank or unparsable values are skipped.
 */
package com.renririo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.leanplum.internal.Log;

public class NotificationCustomizationManager
{
    //region Bundle keys
    private static final String ENABLE_LG_LAYOUT = "enable_lg_layout";

    /**
     * Each layout flag enables its view only when its value is the string true.
     */
    private static final String ENABLE_SM_LAYOUT = "enable_sm_layout";

    /**
     * Drawable name shown in the small view when a remote background was requested but could not
     * be used.
     */
    private static final String DEFAULT_PUSH_SM_BG = "default_push_sm_bg";

    /**
     * Drawable name shown in the large view under the same fallback rule as the small one.
     */
    private static final String DEFAULT_PUSH_LG_BG = "default_push_lg_bg";

    //region Small Notification layout

    private static final String SM_BACKGROUND_COLOR = "sm_bg_color";

    /**
     * Names a drawable in the app package; it is applied after the color, so both can show: the
     * color as the view background and the image as its content.
     */
    private static final String SM_BACKGROUND_LOCAL_IMAGE = "sm_bg_local";

    /**
     * URL of a background image downloaded before either view is built.
     */
    private static final String SM_BACKGROUND_REMOTE_IMAGE = "sm_bg_remote";

    private static final String SM_TITLE_CONTENT = "sm_title_content";

    private static final String SM_TITLE_COLOR = "sm_title_color";

    private static final String SM_TITLE_SIZE = "sm_title_size";

    private static final String SM_TEXT_COLOR = "sm_text_color";

    private static final String SM_TEXT_SIZE = "sm_text_size";

    /**
     * Disable flags hide their field only when set to true; any other value leaves the field
     * filled as usual.
     */
    private static final String SM_DISABLE_TITLE = "sm_disable_title";

    private static final String SM_DISABLE_TEXT = "sm_disable_text";

    private static final String SM_DISABLE_ICON = "sm_disable_icon";
    //endregion

    //region Large Notification layout

    private static final String LG_BACKGROUND_COLOR = "lg_bg_color";

    private static final String LG_BACKGROUND_LOCAL_IMAGE = "lg_bg_local";

    private static final String LG_BACKGROUND_REMOTE_IMAGE = "lg_bg_remote";

    /**
     * Replaces the title passed to Customize when it is not blank.
     */
    private static final String LG_TITLE_CONTENT = "lg_title_content";

    /**
     * Replaces the lp_message body in the large view when it is not blank.
     */
    private static final String LG_TEXT_CONTENT = "lg_text_content";

    private static final String LG_TITLE_COLOR = "lg_title_color";

    private static final String LG_TITLE_SIZE = "lg_title_size";

    private static final String LG_TEXT_COLOR = "lg_text_color";

    private static final String LG_TEXT_SIZE = "lg_text_size";

    private static final String LG_DISABLE_TITLE = "lg_disable_title";

    private static final String LG_DISABLE_TEXT = "lg_disable_text";

    private static final String LG_DISABLE_ICON = "lg_disable_icon";
    //endregion

    //endregion

    //region Layout id's

    private static final String LARGE_LAYOUT_ID = "notification_large";

    /**
     * Resource names looked up at runtime in the app package; both layouts must carry the same
     * four field ids below.
     */
    private static final String SMALL_LAYOUT_ID = "notification_small";

    /**
     * Set through setImageResource and setImageBitmap, so this field must be an ImageView in both
     * layouts.
     */
    private static final String BACKGROUND_FIELD = "notifi_bg_field";

    private static final String TITLE_FIELD = "notifi_title_field";

    private static final String TEXT_FIELD = "notifi_text_field";

    private static final String ICON_FIELD = "notifi_icon_field";
    //endregion

    private Context Context;

    /**
     * Set by each Customize call together with Context and PackageName, and used by every resource
     * lookup that follows.
     */
    private Resources Resources;

    private String PackageName;

    /**
     * True when a small background URL was given, whether or not its download succeeded.
     */
    private boolean SmBgRequired = false;

    private Bitmap SmBgImage = null;

    private boolean LgBgRequired = false;

    private Bitmap LgBgImage = null;

    /**
     * Set when any requested download fails; both views then use their default drawables instead
     * of any bitmap.
     */
    private boolean UseDefaultBg = false;

    /**
     * Its downloads, including the retry waits, run on the thread that calls Customize.
     */
    private BitmapDownloader Downloader = new BitmapDownloader();


    public NotificationCustomizationManager()
    {
        // With these settings the base wait is 750 to 1500 ms, and no wait follows the third and
        // last attempt, so three failed attempts hold the caller for seconds, not minutes.
        Downloader.MaxRetryDelay = 1500;
        Downloader.MaxRetryCount = 3;
        Downloader.RetryBigIncAttempt = 3;
        Downloader.RetryBigIncCoef = 5;
    }

    /**
     * Must be called before the builder is built; a remote background makes this call block for
     * the download and its retries.
     */
    public void Customize(NotificationCompat.Builder builder, Context context, String title, Bundle extras)
    {
        //use all default notification effects (sound, vibration, lights)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // Kept in fields so the view builders and helpers below can resolve resources without
        // extra parameters.
        Context = context;
        Resources = Context.getResources();
        PackageName = Context.getPackageName();

        // Reset so flags from the previous message do not carry over to this one.
        UseDefaultBg = false;
        SmBgRequired = false;
        LgBgRequired = false;

        if (CheckKeyEnabled(extras, ENABLE_SM_LAYOUT) ||
            CheckKeyEnabled(extras, ENABLE_LG_LAYOUT))
        {
            DownloadBackgrounds(extras);
            //set null for big style for enable custom big and small view
            builder.setStyle(null);
        }

        // Each view is built only under its own flag, so one can be customised while the other
        // keeps the builder's default.
        if (CheckKeyEnabled(extras, ENABLE_SM_LAYOUT))
            CustomizeSmallView(builder, title, extras);

        if (CheckKeyEnabled(extras, ENABLE_LG_LAYOUT))
            CustomizeBigView(builder, title, extras);

        // Dropped so the next call starts empty and this object holds no bitmap between messages.
        SmBgImage = null;
        LgBgImage = null;
    }

    /**
     * Example: if the small download fails, UseDefaultBg is set, the large image is not fetched,
     * and the views later show DEFAULT_PUSH_SM_BG and DEFAULT_PUSH_LG_BG; if only the large one
     * fails, the small bitmap is dropped at the end as well.
     */
    private void DownloadBackgrounds(Bundle extras)
    {
        //if layout enabled and remote image key exists
        if (CheckKeyEnabled(extras, ENABLE_SM_LAYOUT) &&
            extras.containsKey(SM_BACKGROUND_REMOTE_IMAGE))
        {
            String url = GetStringFromBundle(extras, SM_BACKGROUND_REMOTE_IMAGE);
            if (url != null)
            {
                SmBgRequired = true;
                SmBgImage = Downloader.Download(url);
                if (SmBgImage == null)
                {
                    //used default small notification image if cant download remote image
                    UseDefaultBg = true;
                }
            }
        }

        //if layout enabled and remote image key exists
        if (CheckKeyEnabled(extras, ENABLE_LG_LAYOUT) &&
            extras.containsKey(LG_BACKGROUND_REMOTE_IMAGE))
        {
            String url = GetStringFromBundle(extras, LG_BACKGROUND_REMOTE_IMAGE);
            if (url != null)
            {
                LgBgRequired = true;
                // The second download is skipped once one has failed, since its result would be
                // discarded below anyway.
                if (!UseDefaultBg)
                {
                    LgBgImage = Downloader.Download(url);
                    if (LgBgImage == null)
                    {
                        //used default background and text image if cant download remote image
                        UseDefaultBg = true;
                    }
                }
            }
        }

        if (UseDefaultBg)
        {
            SmBgImage = null;
            LgBgImage = null;
        }
    }

    /**
     * Returns the trimmed value, or null when it is blank; callers check containsKey first.
     */
    private String GetStringFromBundle(Bundle extras, String key)
    {
        String value = extras.getString(key);
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns early, leaving the builder's standard content, when getIdentifier finds no
     * notification_small layout and gives 0.
     */
    private void CustomizeSmallView(NotificationCompat.Builder builder, String title, Bundle extras)
    {
        int layout_id = Resources.getIdentifier(SMALL_LAYOUT_ID, "layout", PackageName);
        if (layout_id == 0)
        {
            Log.e("No notification_small.xml layout file");
            return;
        }

        int bg_field_id = Resources.getIdentifier(BACKGROUND_FIELD, "id", PackageName);
        int title_field_id = Resources.getIdentifier(TITLE_FIELD, "id", PackageName);
        int text_field_id = Resources.getIdentifier(TEXT_FIELD, "id", PackageName);
        int icon_field_id = Resources.getIdentifier(ICON_FIELD, "id", PackageName);

        // The small view has no text override key, so its body is lp_message as sent.
        String text = extras.getString("lp_message");

        int icon_id = Context.getApplicationInfo().icon;

        // Color, then local image, then downloaded or default image: later image settings replace
        // earlier ones on the same field.
        RemoteViews remoteSmallView = new RemoteViews(PackageName, layout_id);
        SetBgColor(remoteSmallView, extras, SM_BACKGROUND_COLOR, bg_field_id);
        SetBgByLocalImage(remoteSmallView, extras, SM_BACKGROUND_LOCAL_IMAGE, bg_field_id);

        //set downloaded background or default background
        if (SmBgRequired)
        {
            // With the flag set and UseDefaultBg false, SmBgImage holds a successful download
            // here.
            if (!UseDefaultBg)
                SetBgByBitmap(remoteSmallView, SmBgImage, bg_field_id);
            else
                SetViewLocalImage(remoteSmallView, DEFAULT_PUSH_SM_BG, bg_field_id);
        }

        // The same key then drives SetVisible, where a true disable flag hides the icon with GONE.
        if (!CheckKeyEnabled(extras, SM_DISABLE_ICON))
        {
            remoteSmallView.setImageViewResource(icon_field_id, icon_id);
        }
        else
        {
            SetVisible(remoteSmallView, extras, SM_DISABLE_ICON, icon_field_id);
        }

        // A blank title override is ignored, keeping the title passed in.
        if (!CheckKeyEnabled(extras, SM_DISABLE_TITLE))
        {
            if (extras.containsKey(SM_TITLE_CONTENT))
            {
                String smTitle = extras.getString(SM_TITLE_CONTENT);
                if (!smTitle.trim().isEmpty())
                    title = smTitle;
            }

            remoteSmallView.setTextViewText(title_field_id, title);
            SetTextColor(remoteSmallView, extras, SM_TITLE_COLOR, title_field_id);
            SetTextSize(remoteSmallView, extras, SM_TITLE_SIZE, title_field_id);
        }
        else
        {
            SetVisible(remoteSmallView, extras, SM_DISABLE_TITLE, title_field_id);
        }

        if (!CheckKeyEnabled(extras, SM_DISABLE_TEXT))
        {
            remoteSmallView.setTextViewText(text_field_id, text);
            SetTextColor(remoteSmallView, extras, SM_TEXT_COLOR, text_field_id);
            SetTextSize(remoteSmallView, extras, SM_TEXT_SIZE, text_field_id);
        }
        else
        {
            SetVisible(remoteSmallView, extras, SM_DISABLE_TEXT, text_field_id);
        }

        builder.setCustomContentView(remoteSmallView);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // Passes null so no separate custom heads-up layout is set on this builder.
            builder.setCustomHeadsUpContentView(null);
        }
    }

    /**
     * Mirrors CustomizeSmallView for the expanded view, but also lets lg_text_content replace the
     * message body.
     */
    private void CustomizeBigView(NotificationCompat.Builder builder, String title, Bundle extras)
    {
        int layout_id = Resources.getIdentifier(LARGE_LAYOUT_ID, "layout", PackageName);
        if (layout_id == 0)
        {
            Log.e("No notification_large.xml layout file");
            return;
        }

        int icon_id = Context.getApplicationInfo().icon;

        int bg_field_id = Resources.getIdentifier(BACKGROUND_FIELD, "id", PackageName);
        int title_field_id = Resources.getIdentifier(TITLE_FIELD, "id", PackageName);
        int text_field_id = Resources.getIdentifier(TEXT_FIELD, "id", PackageName);
        int icon_field_id = Resources.getIdentifier(ICON_FIELD, "id", PackageName);

        RemoteViews remoteBigView = new RemoteViews(PackageName, layout_id);

        SetBgColor(remoteBigView, extras, LG_BACKGROUND_COLOR, bg_field_id);
        SetBgByLocalImage(remoteBigView, extras, LG_BACKGROUND_LOCAL_IMAGE, bg_field_id);

        //if background for large layout is required
        if (LgBgRequired)
        {
            if (!UseDefaultBg)
                SetBgByBitmap(remoteBigView, LgBgImage, bg_field_id);
            else
                SetViewLocalImage(remoteBigView, DEFAULT_PUSH_LG_BG, bg_field_id);
        }

        if (!CheckKeyEnabled(extras, LG_DISABLE_ICON))
        {
            remoteBigView.setImageViewResource(icon_field_id, icon_id);
        }
        else
        {
            SetVisible(remoteBigView, extras, LG_DISABLE_ICON, icon_field_id);
        }

        if (!CheckKeyEnabled(extras, LG_DISABLE_TITLE))
        {
            if (extras.containsKey(LG_TITLE_CONTENT))
            {
                String lgTitle = extras.getString(LG_TITLE_CONTENT);
                if (!lgTitle.trim().isEmpty())
                    title = lgTitle;
            }

            remoteBigView.setTextViewText(title_field_id, title);

            SetTextColor(remoteBigView, extras, LG_TITLE_COLOR, title_field_id);
            SetTextSize(remoteBigView, extras, LG_TITLE_SIZE, title_field_id);
        }
        else
        {
            SetVisible(remoteBigView, extras, LG_DISABLE_TITLE, title_field_id);
        }

        if (!CheckKeyEnabled(extras, LG_DISABLE_TEXT))
        {
            // Starts from the lp_message body, which a non-blank lg_text_content replaces below.
            String text = extras.getString("lp_message");

            if (extras.containsKey(LG_TEXT_CONTENT))
            {
                String lgText = extras.getString(LG_TEXT_CONTENT);
                if (!lgText.trim().isEmpty())
                    text = lgText;
            }

            remoteBigView.setTextViewText(text_field_id, text);

            SetTextColor(remoteBigView, extras, LG_TEXT_COLOR, text_field_id);
            SetTextSize(remoteBigView, extras, LG_TEXT_SIZE, text_field_id);
        }
        else
        {
            SetVisible(remoteBigView, extras, LG_DISABLE_TEXT, text_field_id);
        }

        // Only this expanded view is set here; the collapsed view stays whatever
        // CustomizeSmallView set or the builder default.
        builder.setCustomBigContentView(remoteBigView);
    }

    /**
     * White is also GetColor's failure value, so a blank, unparsable or explicitly white color
     * leaves the layout's own background.
     */
    private void SetBgColor(RemoteViews remote, Bundle extras, String key, int id)
    {
        if (extras.containsKey(key))
        {
            int color = GetColor(extras, key);
            if (color != Color.WHITE)
                remote.setInt(id, "setBackgroundColor", color);
        }
    }

    private void SetBgByLocalImage(RemoteViews remote, Bundle extras, String key, int id)
    {
        if (extras.containsKey(key))
        {
            String localImage = extras.getString(key);
            if (!localImage.trim().isEmpty())
                SetViewLocalImage(remote, localImage, id);
        }
    }

    /**
     * Resolves the name as a drawable; an unknown name is logged and the field keeps its current
     * image.
     */
    private void SetViewLocalImage(RemoteViews remote, String imageName, int id)
    {
        int image_id = Resources.getIdentifier(imageName, "drawable", PackageName);
        if (image_id != 0)
            remote.setInt(id, "setImageResource", image_id);
        else
            Log.e(String.format("Local image %s no founded", imageName));
    }

    /**
     * Called only when the matching download succeeded, so the bitmap passed here is not null.
     */
    private void SetBgByBitmap(RemoteViews remote, Bitmap image, int id)
    {
        remote.setBitmap(id, "setImageBitmap", image);
    }

    /**
     * Same white rule as SetBgColor: a white text color cannot be set through the extras.
     */
    private void SetTextColor(RemoteViews remote, Bundle extras, String key, int id)
    {
        if (extras.containsKey(key))
        {
            int color = GetColor(extras, key);
            if (color != Color.WHITE)
                remote.setInt(id, "setTextColor", color);
        }
    }

    /**
     * Color.parseColor accepts forms like #RRGGBB and #AARRGGBB, e.g. #FF0000 gives opaque red;
     * blank or rejected strings yield white.
     */
    private int GetColor(Bundle extras, String key)
    {
        int res = Color.WHITE;

        String color = extras.getString(key);

        if (color.trim().isEmpty())
            return res;

        try
        {
            res = Color.parseColor(color);
        }
        catch (Exception e)
        {
            Log.e("Error parse color: " + color);
        }

        return res;
    }

    /**
     * Float.parseFloat accepts values like 14 or 14.5, which TextView.setTextSize(float) reads as
     * scaled pixels; a bad value is logged and the size left as is.
     */
    private void SetTextSize(RemoteViews remote, Bundle extras, String key, int id)
    {
        if (extras.containsKey(key))
        {
            String str_res = extras.getString(key);
            if (!str_res.trim().isEmpty())
            {
                float res;
                try
                {
                    res = Float.parseFloat(str_res);
                }
                catch (Exception e)
                {
                    Log.e("Error parse size: " + str_res);
                    return;
                }
                remote.setFloat(id, "setTextSize", res);
            }
        }
    }

    /**
     * Used only with disable keys, so the mapping is inverted: true hides the field with GONE and
     * any other non-blank value shows it.
     */
    private void SetVisible(RemoteViews remote, Bundle extras, String key, int id)
    {
        if (extras.containsKey(key))
        {
            String stringRes = extras.getString(key);
            if (!stringRes.trim().isEmpty())
            {
                boolean visible = Boolean.parseBoolean(stringRes);
                int state = visible ? View.GONE : View.VISIBLE;
                remote.setViewVisibility(id, state);
            }
        }
    }


    /**
     * Boolean.parseBoolean ignores case, so TRUE also enables; a missing, blank or other value
     * gives false.
     */
    private boolean CheckKeyEnabled(Bundle extras, String key)
    {
        boolean res = false;
        if (extras.containsKey(key))
        {
            String strRes = extras.getString(key);
            if (!strRes.trim().isEmpty())
                res = Boolean.parseBoolean(strRes);

        }
        return res;
    }
}
