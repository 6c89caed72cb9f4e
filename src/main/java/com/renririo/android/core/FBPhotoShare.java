/*
 * Shares a single photo through the Facebook native share dialog on the current Unity activity,
 * and can check beforehand whether that dialog can be shown.
 */
package com.renririo.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

public class FBPhotoShare {
	public static boolean checkPhotoShareSupport() {
		// A blank 100x100 bitmap gives canShow concrete photo content to test native-mode support
		// against.
		Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888 );
		SharePhotoContent content = CreateShareContent(image);
		
		Activity activity = UnityPlayer.currentActivity;
		ShareDialog shareDialog = new ShareDialog(activity);
		return shareDialog.canShow(content, ShareDialog.Mode.NATIVE);
	}
	
	public static boolean shareImage(byte[] imageBytes) {
		// imageBytes must hold an encoded image; the method returns false whatever the dialog
		// does.
		Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		SharePhotoContent content = CreateShareContent(image);
		
		Activity activity = UnityPlayer.currentActivity;
		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.show(content, ShareDialog.Mode.NATIVE);
		return false;
	}
	
	
	private static SharePhotoContent CreateShareContent(Bitmap image) {
		SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
		return  new SharePhotoContent.Builder().addPhoto(photo).build();
	}
}
