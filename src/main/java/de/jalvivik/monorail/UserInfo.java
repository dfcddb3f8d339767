/*
 * Holds the logged-in user's credentials and session, plus server-supplied state: badge counts,
 * album lists, friends, smiley definitions, preferences and a highlight pattern. setup() posts a
 * full "mobile-setup" request whose handler feeds receiveUserInfo, receiveFriends and
 * receiveSmilies and then reads prefs, while updateUserInfo() posts a short request that only
 * refreshes badges and albums. Both post SESSION_INVALID on the event bus when the server reports
 * session 0, and post this object after a successful update. autoUpdate and onSpinEvent choose
 * between the two. Parcelling keeps login data, features, joinMsgs and album lists, but not
 * friends, smileys, badges or other prefs.
 */
package de.jalvivik.monorail;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONArray;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.monorail.chat.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Application-wide information about the logged-in user. */
public final class UserInfo implements Parcelable {
	// login-specific data
	private final String login, lowerLogin, pw;
	/**
	 * Not final because updateSession replaces them before rerunning setup().
	 */
	private String session, secret;
	/**
	 * Objects from the public constructor start with features 0 until setup() reads prefs.
	 */
	private int userId, features, port;
	private boolean joinMsgs, isVip;
	private String photoThumbnail;

	// state
	private Future<?> currentSetupFuture;
	private boolean badgesInitialized = false;
	/**
	 * Unread counts kept by setBadges; getTopCount returns their sum.
	 */
	private int newStream, newMail;
	/**
	 * Parallel arrays taken from albums[0] and albums[1] of the user info.
	 */
	private JSONArray albumIds, albumNames;
	/**
	 * In Utils.time() units; autoUpdate compares its age against 7200 or 300.
	 */
	private int lastFriendsUpdate;
	/**
	 * Keyed by lowercase login and null until the first friend list arrives, which the lookups
	 * treat as no list.
	 */
	private Map<String,Friend> friends;
	/**
	 * Null until smilies are received; setup() asks the server for them only while this is null.
	 */
	private Map<String, SmileyDefinition> smileyList;
	private String smileyBaseUrl;
	/**
	 * Case-insensitive pattern from prefs, or null when that pattern fails to compile.
	 */
	private Pattern smileyPattern, markLines;
	private int pushFlags;

	public UserInfo(String login, String pw, String session, String secret, int port, int userId, boolean isVip) {
		this(login, pw, session, secret, port, userId, isVip, 0, false);
	}
	private UserInfo(String login, String pw, String session, String secret, int port, int userId, boolean isVip, int features, boolean joinMsgs) {
		this.login = login;
		// Computed once, so login must be non-null here.
		this.lowerLogin = login.toLowerCase();
		this.pw = pw;
		this.session = session;
		this.secret = secret;
		this.port = port;
		this.userId = userId;
		this.features = features;
		this.joinMsgs = joinMsgs;
		this.isVip = isVip;
		this.newStream = 0;
		this.newMail = 0;
	}

	// Parcelable
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel exactly.
		out.writeString(login);
		out.writeString(pw);
		out.writeString(session);
		out.writeString(secret);
		out.writeInt(port);
		out.writeInt(userId);
		out.writeByte((byte) (isVip ? 1 : 0));
		out.writeInt(features);
		out.writeByte((byte) (joinMsgs ? 1 : 0));
		// Null arrays are written as empty lists, so after unparcelling they become empty
		// JSONArrays, not null.
		out.writeStringList(albumIds == null ? new ArrayList<String>(0) : Utils.toList(albumIds));
		out.writeStringList(albumNames == null ? new ArrayList<String>(0) : Utils.toList(albumNames));
	}
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()  {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			UserInfo userInfo = new UserInfo(
					in.readString(),  // login
					in.readString(),  // pw
					in.readString(),  // session
					in.readString(),  // secret
					in.readInt(),     // port
					in.readInt(),     // userId
					in.readByte() > 0, // isVip
					in.readInt(),     // features
					in.readByte() > 0 // joinMsgs
			);
			// Album lists come last in the parcel, after the constructor fields.
			userInfo.setAlbumData(
					in.createStringArrayList(),
					in.createStringArrayList());
			return userInfo;
		}
		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};


	// getters
	public String getSessionId() { return session; }
	public String getLogin() { return login; }
	public int getUserId() { return userId; }
	public String getLowerLogin() { return lowerLogin; }
	String getPassword() { return pw; }
	String getSecret() { return secret; }
	public int getPort() { return port; }
	public int getPushFlags() { return pushFlags; }
	String getPhotoThumbnail() { return photoThumbnail; }
	/**
	 * All bits of f must be set: with features 5, f 4 gives true but f 6 gives 4 != 6, false.
	 */
	public boolean hasFeature(int f) { return (features & f) == f; }
	public boolean isVip() { return isVip; }
	public boolean showJoinMsgs() { return joinMsgs; }

	/** JSON blob with login info. */
	String getJSONLoginInfo() {
		// not URL-encoded!
		return "{login:" + JSONValue.quote(login) + ",pw:" + JSONValue.quote(pw) +
				",session:" + JSONValue.quote(session) +
				",secret:" + JSONValue.quote(secret) +
				",port:" + port + ",userId:" + userId + "}";
	}

	public int getTopCount() { return newStream + newMail; }

	private void receiveUserInfo(JSONObject infoObj) {
		// User Info
		setBadges(infoObj.optInt("stream_new", -1), infoObj.optInt("mail_new", -1));
		// A malformed albums entry is only logged; earlier albums stay and badges are already
		// applied.
		try {
			JSONArray albums = infoObj.getJSONArray("albums");
			albumIds = albums.getJSONArray(0);
			albumNames = albums.getJSONArray(1);
		} catch (RuntimeException e) {
			Log.w("UserInfo", e.toString());
		}
	}

	public int getNewStream() { return newStream; }
	public int getNewMail() { return newMail; }


	/**
	 * Replaces the whole map; each element is an eight-field array in fixed order, and a duplicate
	 * lowercase login keeps the later entry.
	 */
	private void receiveFriends(JSONArray friendArray) {
		final int size = friendArray.size();
		friends = new HashMap<String,Friend>(size);
		for (int i = 0; i < size; i++) {
			final JSONArray a = friendArray.getJSONArray(i);
			final Friend f = new Friend();
			f.userId = a.getInt(0);
			f.login = a.getString(1);
			f.online = a.getInt(2) > 0;
			f.awayMessage = a.getString(3);
			if ("".equals(f.awayMessage))
				f.awayMessage = null;
			f.activity = a.getInt(4);
			f.photoUrl = MonoApplication.fullUrl(a.getString(5));
			f.email = a.getString(6);
			f.birthday = a.getString(7);
			f.sortkey = ChatUtils.sortkey(f.login);
			friends.put(f.login.toLowerCase(), f);
		}
		lastFriendsUpdate = Utils.time();
		// The raw array is also handed to the script side after the map is rebuilt.
		EventBus.instance.post(new Event.ExecuteScript("Friends.receiveData(" + friendArray.toString() + ")"));
	}

	/** Does a full setup only if the friend list is missing or older than the interval; otherwise only the short user info is reloaded. */
	void autoUpdate(boolean isTrueAutoUpdate) {
		// With the list 3000 old, a true auto-update gives 3000 <= 7200 and only reloads user
		// info; otherwise 3000 > 300 triggers a full setup.
		if (friends!=null && Utils.time() - lastFriendsUpdate <= (isTrueAutoUpdate ? 120*60 : 5*60))
			updateUserInfo();
		else
			setup();
	}
	
	public void updateUserInfo() {
		// Small userinfo reload
		HttpParams params = new HttpParams();
		params.put("session_id", session);
		params.put("type", "userinfo_short");
		MonoApplication.postApi("mobileapp/get_data", params, null, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				// A missing session key defaults to -1 and counts as valid.
				if (result.optInt("session", -1) == 0)
					EventBus.instance.post(Event.Simple.SESSION_INVALID);
				else {
					receiveUserInfo(result);
					EventBus.instance.post(UserInfo.this);
				}
			}
		});
	}


	private void receiveSmilies(JSONObject smilies) {
		// A null object keeps the smileys already loaded.
		if (smilies==null)
			return;
		smileyBaseUrl = smilies.getString("base");

		final Map<String, SmileyDefinition> defn = new HashMap<String, SmileyDefinition>();
		final JSONObject valid = smilies.getJSONObject("valid");
		for (String valName: valid.keySet()) {
			final String wxh = valid.getString(valName);
			if (wxh == null)
				continue;
			// A value such as "20x18" gives width 20 and height 18.
			String[] dims = wxh.split("x", 2);
			defn.put(valName, new SmileyDefinition(valName, Integer.parseInt(dims[0]), Integer.parseInt(dims[1])));
		}

		final JSONObject aliases = smilies.getJSONObject("alias");
		// An alias shares its target's SmileyDefinition, so its url() uses the target's name;
		// targets are looked up only among valid names.
		for (String aliasName: aliases.keySet()) {
			final String targetName = aliases.optString(aliasName, null);
			if (targetName != null) {
				SmileyDefinition target = defn.get(targetName);
				if (target != null)
					defn.put(aliasName, target);
			}
		}

		smileyList = defn;
		// Matches colon-wrapped names such as ":smile:", built from both valid and alias keys.
		smileyPattern = Pattern.compile(":(" + Utils.join(valid.keySet().iterator(), "|") + "|" + Utils.join(aliases.keySet().iterator(), "|") + "):");
	}

	public Pattern getSmileyPattern() {
		return smileyPattern;
	}

	public SmileyDefinition getSmileyDefinition(String name) {
		return smileyList.get(name);
	}

	void setup() {
		Log.d("UserInfo", "setup()");
		// A call while a setup request is still pending is dropped, so requests never overlap.
		if (currentSetupFuture != null && !currentSetupFuture.isDone())
			return;

		final HttpParams params = new HttpParams(
		    "login", login,
		    "pw", pw,
			"session_id", session,
			"v", "2",
			"smilies", smileyList == null ? "1" : "0");
		// Smileys are requested ("1") only when none are loaded yet.
		currentSetupFuture = MonoApplication.postApi("mobile-setup", params, null, new JsonResponseHandler() {
			@Override public void onSuccess(JSONObject result) {
				// Any RuntimeException stops the remaining steps and is only printed, so no update
				// event is posted.
				try {
					if (result.optInt("session", -1) == 0 || result.has("error")) {
						EventBus.instance.post(Event.Simple.SESSION_INVALID);
						return;
					}

					// Userinfo & Friendlist
					receiveUserInfo(result.getJSONObject("info"));
					receiveFriends(result.getJSONArray("friends"));
					receiveSmilies(result.getJSONObject("smilies"));

					final JSONObject prefs = result.getJSONObject("prefs");
					features = prefs.optInt("features", 0);
					joinMsgs = prefs.optString("joinmsgs", "n").equals("y");
					pushFlags = prefs.optInt("push", 0);
					isVip = prefs.optInt("vip", 0) > 0;
					try {
						// Without a mark pref, the quoted login is used, so lines naming the user
						// match regardless of case.
						markLines = Pattern.compile(prefs.optString("mark", Pattern.quote(login)), Pattern.CASE_INSENSITIVE);
					} catch (PatternSyntaxException e) {
						markLines = null;
					}

					if (result.has("images")) {
						final JSONObject images = result.getJSONObject("images");
						photoThumbnail = images.getString("photo_thumbnail");
						Log.d("UserInfo", "photoThumb: " + photoThumbnail);
					}

					if (result.has("js"))
						EventBus.instance.post(new Event.ExecuteScript(result.getString("js")));
					
					EventBus.instance.post(UserInfo.this);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	JSONArray getAlbumIds() { return albumIds; }
	JSONArray getAlbumNames() { return albumNames; }
	/**
	 * Used only when rebuilding from a parcel.
	 */
	private void setAlbumData(List<String> albumIds, List<String> albumNames) {
		this.albumIds = new JSONArray(albumIds);
		this.albumNames = new JSONArray(albumNames);
	}

	/**
	 * Sorts a fresh copy, so callers never reorder the map.
	 */
	public List<Friend> getFriendsByActivity() {
		if (friends == null)
			return new ArrayList<Friend>();
		List<Friend> l = new ArrayList<Friend>(friends.values());
		Collections.sort(l, Friend.ACTIVITY_COMPARATOR);
		return l;
	}

	public List<Friend> getFriendsByName() {
		if (friends == null)
			return new ArrayList<Friend>();
		List<Friend> l = new ArrayList<Friend>(friends.values());
		Collections.sort(l, Friend.NAME_COMPARATOR);
		return l;
	}

	public Friend getFriend(String login) {
		// Lowercasing makes lookups case-insensitive, matching how keys are stored.
		return friends != null ? friends.get(login.toLowerCase()) : null;
	}

	public boolean hasFriend(String login) {
		return friends != null && friends.containsKey(login.toLowerCase());
	}

	/**
	 * -1 tells "not loaded" apart from an empty list.
	 */
	int numberOfFriends() { return friends!=null ? friends.size() : -1; }

	//---- events

	void updateSession(String session, String secret, int port) {
		this.session = session;
		this.secret = secret;
		// A port of zero or less keeps the previous one.
		if (port > 0)
			this.port = port;
		setup();
	}

	public boolean matchesMarkLines(String text) {
		return markLines != null && markLines.matcher(text).find();
	}

	/** Negative values leave the respective count unchanged. */
	public void setBadges(int newStream, int newMail) {
		// Skips only when both values already match: from (3,2), calling (-1,2) keeps newStream 3,
		// sets newMail 2 and still posts the badge event.
		if (this.newStream == newStream && this.newMail == newMail)
			return;
		if (newStream >= 0)
			this.newStream = newStream;
		if (newMail >= 0)
			this.newMail = newMail;
		Log.d("UserInfo", "newStream=" + this.newStream + ", newMail=" + this.newMail);
		EventBus.instance.post(Event.Simple.BADGE_UPDATED);
		badgesInitialized = true;
	}

	/** Listens for USERINFO_FULL_RELOAD and USERINFO_SMALL_RELOAD events. */
	public void onSpinEvent(Event.Simple e) {
		// Any other event is ignored.
		if (e == Event.Simple.USERINFO_FULL_RELOAD)
			setup();
		else if (e == Event.Simple.USERINFO_SMALL_RELOAD)
			updateUserInfo();
	}

	public class SmileyDefinition {
		final String name;
		public final int width, height;

		SmileyDefinition(String name, int width, int height) {
			this.name = name;
			this.width = width;
			this.height = height;
		}
		public String url() {
			// Reads smileyBaseUrl at call time, so URLs follow the latest setup.
			return MonoApplication.BASE_URL + smileyBaseUrl + "/" + name + ".gif";
		}
	}
}
