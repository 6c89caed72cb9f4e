/*
 * Bridges a Unity game to the Odnoklassniki Android SDK through one shared instance. Unity calls
 * the public methods, background Request tasks call the SDK, and their replies come back to the
 * *Received methods, which pack JSON and send it to a named Unity object. init must run first,
 * since it creates okInstance and sets the receiver name that every message uses. A successful
 * token always leads to a player-info request, whose reply becomes the login message. Friend lists
 * take two requests in a fixed order, with the first reply cached until the second arrives.
 */
package com.renririo.android.fortuneslots.odnoklassniki;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class RenririoUnityOK implements OkTokenRequestListener {
	/**
	 * Set when init finds a stored token; it makes the first player-info reply also send
	 * "init:<uid>", and is then cleared.
	 */
	private Boolean 	waitForInit				= false;
	private Boolean 	wasInitiated			= false;
	/**
	 * Set when an expired token triggers a refresh, and cleared in onSuccess.
	 */
	private Boolean		updatingToken			= false;
	private static String unityReceiverObjectName;
	
	public Odnoklassniki okInstance;

	public static String HTTP_METHOD_GET = "GET";

	private static RenririoUnityOK 	_instance;
	/**
	 * Raw friends.get array, kept from fullFriendListReceived until appFriendsListReceived merges
	 * it.
	 */
	private String cachedFullFriendsJSONString;
	
	/**
	 * Created lazily on first call; the Request tasks fetch okInstance through it, so they need
	 * the same instance that init was run on.
	 */
	public static RenririoUnityOK getInstance() {
		if(_instance == null) {
			_instance = new RenririoUnityOK();
		}
		return _instance;
	}
	
	public static void SendUnityMessage(String _message) {
		// Every reply goes to the method ReceiverFromIOS on the object named in init.
		UnityPlayer.UnitySendMessage(unityReceiverObjectName, "ReceiverFromIOS", _message);
	}

	public void init(String unityBridgeObjectName) {
		unityReceiverObjectName = unityBridgeObjectName;
		
		okInstance = Odnoklassniki.createInstance(
			UnityPlayer.currentActivity,
			"YOUR_APP_ID",
			"YOUR_APP_SECRET",
			"YOUR_APP_KEY"
		);
		// Token results from authorize or refreshToken then arrive at onSuccess, onError or
		// onCancel.
		okInstance.setTokenRequestListener(this);

		// With a stored token, Unity hears "init:<uid>" only after the player-info reply;
		// otherwise it gets "initSuccess" at once.
		if(authorized()) {
			waitForInit = true;
			requestPlayerInfo();
		} else {
			wasInitiated = true;
			SendUnityMessage("initSuccess");
		}
	}
	
	public boolean processErrorCodes(JSONObject replyJSON, String requestName) {
		// Starts true, so a non-integer error_code, which throws, still reports an error. Only
		// code 102 counts: {"error_code":102} returns true and refreshes the token, while
		// {"error_code":100} or no error_code returns false.
		boolean hasError = true;
		boolean has = replyJSON.has("error_code");
		try {
			if(has) {
				int errorCode = replyJSON.getInt("error_code");
				switch(errorCode) {
					case 102:
						{
							this.updatingToken = true;
							Log.v("RENRIRIO", "Detected expired token. Refreshing");
							this.okInstance.refreshToken(UnityPlayer.currentActivity);
						}
						break;
					default:
						hasError = false;
						break;
				}
			} else {
				hasError = false;
			}
		} catch(JSONException exception) {
			exception.printStackTrace();
		}
		return hasError;
	}

	public boolean authorized() {
		return okInstance.hasAccessToken();
	}

	public void authorize() {
		Log.v("RENRIRIO", "requesting authorization");
		okInstance.requestAuthorization(
			UnityPlayer.currentActivity,
			false,
			new String[] { "VALUABLE ACCESS;APP_INVITE" }
		);
	}

	public void logout() {
		Log.v("RENRIRIO", "Try to logout, clear tokens");
		okInstance.clearTokens(UnityPlayer.currentActivity);
	}
	
	public void requestUserInfo( String userIdsList ) {
		RequestUserInfo userInfo = new RequestUserInfo();
		userInfo.execute( userIdsList );
	}
	
	public void requestFriends() {
		RequestFullFriendList fullFriends = new RequestFullFriendList();
		fullFriends.execute();

	}
	
	public void inviteFriends( String uidsList, String msgText ) {
		Log.v("RENRIRIO", "Invite request: [" + uidsList + "], text = " + msgText);
		
		RequestInviteFriends invite = new RequestInviteFriends();
		invite.execute( uidsList, msgText );
	}

	public void fullFriendListReceived( String fullFriendsJsonString ) {
		Log.v("RENRIRIO", "Got full friends list, requesting AppUsers");
		// Must be stored before the app-users request starts, since that reply is merged with this
		// cache.
		cachedFullFriendsJSONString = fullFriendsJsonString;
		
		RequestAppFriendList appFriends = new RequestAppFriendList();
		appFriends.execute();
	}
	
	public void appFriendsListReceived( String appFriendsJsonString ) {
		try {
			Log.v("RENRIRIO", "pack and send to Unity friendsLists");
			
			JSONArray fullFriends = new JSONArray(cachedFullFriendsJSONString);
			
			JSONObject rawAppFriends = new JSONObject(appFriendsJsonString);
			JSONArray appFriends = rawAppFriends.getJSONArray("uids");

			Log.v("RENRIRIO", "App/Total: " + appFriends.length() + "/" + fullFriends.length());

			// Sent as {"replyOn":"friends","friends":[...],"appFriends":[...]}; a parse failure
			// sends nothing.
			JSONObject replyToUnity = new JSONObject();
			replyToUnity.put("replyOn", "friends");
			replyToUnity.put("friends", fullFriends);
			replyToUnity.put("appFriends", appFriends);
			
			SendUnityMessage(replyToUnity.toString());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void requestPlayerInfo() {
		RequestPlayerInfo requestPlayerInfo = new RequestPlayerInfo();
		requestPlayerInfo.execute();
	}
	
	public void userInfoReceived( String jsonUserInfoString ) {
		try {
			Log.v("RENRIRIO", "userInfoReply raw: " + jsonUserInfoString);
			
			JSONArray rawReply = new JSONArray(jsonUserInfoString);
			JSONObject replyToUnity = new JSONObject();
			replyToUnity.put("replyOn", "userInfo");
			replyToUnity.put("users", rawReply);
			
			SendUnityMessage(replyToUnity.toString());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void playerInfoReceived( String jsonPlayerInfoString ) {
		try {
			Log.v("RENRIRIO", "playerInfo reply: " + jsonPlayerInfoString);
			
			JSONObject rawReply = new JSONObject(jsonPlayerInfoString);
			
			boolean failed = processErrorCodes(rawReply, "");
			// An expired token stops here; the refresh ends in onSuccess, which asks for player
			// info again.
			if( failed ) {
				Log.v( "RENRIRIO", "Has error codes, stop process response" );
			} else {
				// A reply without uid is dropped, and no message goes to Unity.
				if(rawReply.has("uid")) {
					if( waitForInit ) {
						SendUnityMessage("init:" + rawReply.getString("uid"));
						wasInitiated = true;
						waitForInit = false;
					}
					
					JSONObject replyToUnity = new JSONObject();
					replyToUnity.put("replyOn", "login");
					replyToUnity.put("success", "true");
					
					JSONObject userReply = new JSONObject();
					// getString throws if any field is missing, so no login message goes out,
					// though the init message may already have been sent.
					userReply.put("user_id", rawReply.getString("uid"));
					userReply.put("first_name", rawReply.getString("first_name"));
					userReply.put("last_name", rawReply.getString("last_name"));
					userReply.put("pic_url", rawReply.getString("pic_5"));
					userReply.put("gender", rawReply.getString("gender"));
					
					replyToUnity.put("user", userReply);
					
					SendUnityMessage( replyToUnity.toString() );
				}

			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void onSuccess(String token) {
		Log.v("RENRIRIO", "Token success");
		if(this.updatingToken) {
			this.updatingToken = false;
		}
		// Runs after every token success, whether first login or refresh, so Unity gets a fresh
		// login message.
		requestPlayerInfo();
	}

	public void onError() {
		Log.v("RENRIRIO", "Token error");
		// Both failure paths send a login reply with success false; canceled tells a user cancel
		// apart from an error.
		SendUnityMessage("{replyOn:login, success:false, canceled:false}");
	}

	public void onCancel() {
		Log.v("RENRIRIO", "Token cancel");
		SendUnityMessage("{replyOn:login, success:false, canceled:true}");
	}

	public void disposeInstance() {
		// Drops the singleton, so the next getInstance returns a new object whose okInstance stays
		// null until init runs again.
		this.okInstance.removeTokenRequestListener();
		_instance = null;
	}
}
