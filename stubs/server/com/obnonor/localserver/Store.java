package com.obnonor.localserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in of the notes server (stubs/server): the in-memory store behind it. Accounts
 * with their tickets, auth codes and access tokens; spaces (streams) with contributors; objects
 * (notes, comments, check items, media) mapped to spaces; invites, activities, devices and the
 * server's notices. Every change takes a fresh server stamp (a 16-digit number, growing, so that
 * stamps compare as text and as numbers alike); deletions leave tombstones so that later syncs see
 * them. Callers hold the store's lock (every public method is synchronized).
 */
public final class Store {

	/** A refusal with the HTTP status the server answers. */
	public static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String type;

		Failure(int status, String type, String message) {
			super(message);
			this.status = status;
			this.type = type;
		}
	}

	/** An account. */
	public static final class Account {
		public final String id;
		public final String email;
		public String userName;
		String password;
		public final String createdAt;
		public final int accountLevel = 0;
		/** A free account's spaces of its own besides the default one. */
		public final int streamsBase = 3;
		Stream defaultStream;

		Account(String id, String email, String password, String userName) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.userName = userName;
			this.createdAt = now();
		}
	}

	/** A space; the owner's default space is shown to its owner under the id "default". */
	public static final class Stream {
		public final String id;
		public final String ownerId;
		public final boolean isDefault;
		public String name;
		String createdAt;
		String modifiedAt;
		final String serverCreatedAt;
		String serverModifiedAt;
		String serverDeletedAt;
		final Map<String, String> annotations = new LinkedHashMap<String, String>();
		final Set<String> contributors = new LinkedHashSet<String>();
		/** Users who left or were removed, with the stamp of that change. */
		final Map<String, String> formerMembers = new LinkedHashMap<String, String>();
		/** Each member's own place for this space. */
		final Map<String, Integer> positions = new LinkedHashMap<String, Integer>();

		Stream(String id, String ownerId, boolean isDefault, String name, String stamp) {
			this.id = id;
			this.ownerId = ownerId;
			this.isDefault = isDefault;
			this.name = name;
			this.serverCreatedAt = stamp;
			this.serverModifiedAt = stamp;
		}

		public boolean isDeleted() {
			return serverDeletedAt != null;
		}

		public boolean isMember(String userId) {
			return ownerId.equals(userId) || contributors.contains(userId);
		}

		public Set<String> contributors() {
			return contributors;
		}

		public String color() {
			return annotations.get("user:color");
		}
	}

	/** An object: a note, comment, check item or media (image, audio, attachment, video). */
	public static final class Item {
		public final String id;
		public final String ownerId;
		public String type;
		public String childOf;
		public String text;
		public final List<String> tags = new ArrayList<String>();
		public final Map<String, String> annotations = new LinkedHashMap<String, String>();
		public String createdAt;
		public String modifiedAt;
		final String serverCreatedAt;
		public String serverModifiedAt;
		public String serverDeletedAt;
		/** Ids of the spaces this object is in. */
		public final Set<String> streams = new LinkedHashSet<String>();
		byte[] data;
		public String contentType;
		public String filename;
		public boolean checked;
		String checkedBy;
		public long position;

		Item(String id, String ownerId, String type, String stamp) {
			this.id = id;
			this.ownerId = ownerId;
			this.type = type;
			this.serverCreatedAt = stamp;
			this.serverModifiedAt = stamp;
		}

		public boolean isDeleted() {
			return serverDeletedAt != null;
		}

		public boolean isMedia() {
			return "image".equals(type) || "audio".equals(type) || "attachment".equals(type) || "video".equals(type);
		}

		public byte[] data() {
			return data;
		}
	}

	/** An invite sent by email, to a space or to the service. */
	public static final class Invite {
		public final String id;
		public final String fromUserId;
		public final String streamId;
		public final String type;
		public final String email;
		public final String text;
		public final String claimToken;
		public final String name;
		public boolean claimed;
		String claimedBy;
		String serverModifiedAt;

		Invite(String id, String fromUserId, String streamId, String type, String email, String text,
				String claimToken, String name, String stamp) {
			this.id = id;
			this.fromUserId = fromUserId;
			this.streamId = streamId;
			this.type = type;
			this.email = email;
			this.text = text;
			this.claimToken = claimToken;
			this.name = name;
			this.serverModifiedAt = stamp;
		}
	}

	/** What another member did in a shared space, as one user's recent activity. */
	public static final class Activity {
		public final String id;
		public final String userId;
		public final String type;
		public final String action;
		public final String activityAt;
		public final String streamId;
		public final String objectId;
		public boolean read;

		Activity(String id, String userId, String type, String action, String streamId, String objectId) {
			this.id = id;
			this.userId = userId;
			this.type = type;
			this.action = action;
			this.activityAt = now();
			this.streamId = streamId;
			this.objectId = objectId;
		}
	}

	/** A notice of the server's own (news, an offer) that the app shows while it is live. */
	public static final class Notice {
		public final String id;
		public final String message;
		public final String uri;
		public final String startAt;
		public final String stopAt;

		Notice(String id, String message, String uri, String startAt, String stopAt) {
			this.id = id;
			this.message = message;
			this.uri = uri;
			this.startAt = startAt;
			this.stopAt = stopAt;
		}
	}

	/** Limits of a free account: the largest file, all files together, the media it takes. */
	static final long UPLOAD_SIZE = 20971520L;
	static final long STORAGE_LIMIT = 104857600L;
	static final String[] ALLOWED_TYPES = { "audio/", "application/ogg", "image/", "video/" };
	static final String[] ALLOWED_EXTENSIONS = { ".3gp", ".3gpp", ".amr", ".bmp", ".gif", ".jpg", ".jpe", ".jpeg",
			".mp3", ".mp4", ".m4a", ".png", ".rtf", ".tif", ".tiff", ".txt", ".wav" };
	/** The default space's name, as the app names it before its first sync. */
	public static final String DEFAULT_STREAM_NAME = "Home";

	private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
			.withZone(ZoneOffset.UTC);

	private final SecureRandom random = new SecureRandom();
	private long lastStamp;
	private long nextId = 1000;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Stream> streams = new LinkedHashMap<String, Stream>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<String, Invite> invites = new LinkedHashMap<String, Invite>();
	final List<Activity> activities = new ArrayList<Activity>();
	final List<Notice> notices = new ArrayList<Notice>();
	final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final Set<String> tickets = new LinkedHashSet<String>();
	private final Map<String, String> authCodes = new LinkedHashMap<String, String>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();

	static String now() {
		return RFC3339.format(Instant.now());
	}

	/**
	 * A new server stamp: microseconds since the epoch, always above the last one. Read through
	 * Instant, which a Robolectric sandbox leaves alone (it stops System.currentTimeMillis).
	 */
	synchronized String stamp() {
		Instant now = Instant.now();
		long t = Math.max(now.getEpochSecond() * 1000000L + now.getNano() / 1000, lastStamp + 1);
		lastStamp = t;
		return String.format(Locale.ROOT, "%016d", t);
	}

	private String newId() {
		return Long.toString(++nextId);
	}

	private String secret() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	// ---- accounts -----------------------------------------------------------------------------

	public synchronized String ticket() {
		String t = secret();
		tickets.add(t);
		return t;
	}

	/** Makes an account (email and password, with a ticket from the bouncer) and gives an auth code. */
	public synchronized String createAccount(String email, String password, String userName, String ticket) {
		useTicket(ticket);
		if (email == null || email.trim().length() == 0 || email.indexOf('@') < 0 || password == null || password.length() == 0) {
			throw new Failure(400, "invalid", "an email address and a password are needed");
		}
		if (accountByEmail(email) != null) {
			throw new Failure(409, "already_exists", "an account with this email already exists");
		}
		String name = userName != null && userName.trim().length() > 0 ? userName.trim() : email.substring(0, email.indexOf('@'));
		Account a = new Account(newId(), email.trim(), password, name);
		accounts.put(a.id, a);
		Stream d = new Stream(newId(), a.id, true, DEFAULT_STREAM_NAME, stamp());
		d.createdAt = a.createdAt;
		d.modifiedAt = a.createdAt;
		d.positions.put(a.id, 0);
		streams.put(d.id, d);
		a.defaultStream = d;
		return authCode(a);
	}

	/** Checks an email and password (with a ticket from the bouncer) and gives an auth code. */
	public synchronized String login(String email, String password, String ticket) {
		useTicket(ticket);
		Account a = email == null ? null : accountByEmail(email);
		if (a == null || password == null || !a.password.equals(password)) {
			throw new Failure(401, "unauthorized", "wrong email or password");
		}
		return authCode(a);
	}

	/** Trades an auth code (once) for a new access token. */
	public synchronized String accessToken(String code) {
		String accountId = code == null ? null : authCodes.remove(code);
		if (accountId == null) {
			throw new Failure(401, "unauthorized", "unknown or used authorization code");
		}
		String token = secret();
		tokens.put(token, accountId);
		return token;
	}

	/** The account an access token belongs to; 401 for a missing or unknown token. */
	public synchronized Account authenticate(String token) {
		Account a = token == null ? null : accounts.get(tokens.get(token));
		if (a == null) {
			throw new Failure(401, "unauthorized", "missing or unknown access token");
		}
		return a;
	}

	public synchronized Account accountByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email.trim())) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account account(String id) {
		return accounts.get(id);
	}

	private void useTicket(String ticket) {
		if (ticket == null || !tickets.remove(ticket)) {
			throw new Failure(403, "forbidden", "missing or used ticket");
		}
	}

	private String authCode(Account a) {
		String code = secret();
		authCodes.put(code, a.id);
		return code;
	}

	synchronized long storageUsed(String userId) {
		long used = 0;
		for (Item o : items.values()) {
			if (o.ownerId.equals(userId) && !o.isDeleted() && o.data != null) {
				used += o.data.length;
			}
		}
		return used;
	}

	synchronized int ownStreams(String userId) {
		int n = 0;
		for (Stream s : streams.values()) {
			if (s.ownerId.equals(userId) && !s.isDefault && !s.isDeleted()) {
				n++;
			}
		}
		return n;
	}

	// ---- streams ------------------------------------------------------------------------------

	/** The id under which a viewer knows a space. */
	static String shownId(Stream s, Account viewer) {
		return s.isDefault && s.ownerId.equals(viewer.id) ? "default" : s.id;
	}

	/** A space the viewer is a member of, by the id the viewer knows it under; 404 otherwise. */
	synchronized Stream memberStream(Account viewer, String id, boolean live) {
		Stream s = "default".equals(id) ? viewer.defaultStream : streams.get(id);
		if (s == null || !s.isMember(viewer.id) || (live && s.isDeleted()) || (s.isDefault && !"default".equals(id))) {
			throw new Failure(404, "not_found", "no such space");
		}
		return s;
	}

	/** The spaces a viewer sees, as tombstones too when a $gte marker is given, oldest first. */
	synchronized List<Stream> listStreams(Account viewer, String query, String gte) {
		List<Stream> out = new ArrayList<Stream>();
		for (Stream s : streams.values()) {
			String stamp;
			if (s.isMember(viewer.id)) {
				if (s.isDeleted() && gte == null) {
					continue;
				}
				stamp = s.serverModifiedAt;
			} else if (s.formerMembers.containsKey(viewer.id) && gte != null) {
				stamp = s.formerMembers.get(viewer.id);
			} else {
				continue;
			}
			if (gte != null && stamp.compareTo(gte) < 0) {
				continue;
			}
			if (query != null && (s.name == null || !s.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
				continue;
			}
			out.add(s);
		}
		out.sort(Comparator.comparing((Stream s) -> s.serverCreatedAt));
		return out;
	}

	public synchronized Stream createStream(Account owner, String name, String createdAt, String modifiedAt,
			Map<String, String> annotations) {
		if (name == null || name.trim().length() == 0) {
			throw new Failure(400, "invalid", "a space needs a name");
		}
		if (ownStreams(owner.id) >= owner.streamsBase) {
			throw new Failure(403, "limit", "this account holds no more spaces");
		}
		Stream s = new Stream(newId(), owner.id, false, name, stamp());
		s.createdAt = createdAt != null ? createdAt : now();
		s.modifiedAt = modifiedAt != null ? modifiedAt : s.createdAt;
		s.annotations.putAll(annotations);
		s.positions.put(owner.id, nextPosition(owner.id));
		streams.put(s.id, s);
		return s;
	}

	private int nextPosition(String userId) {
		int max = -1;
		for (Stream s : streams.values()) {
			Integer p = s.positions.get(userId);
			if (p != null && s.isMember(userId) && !s.isDeleted()) {
				max = Math.max(max, p);
			}
		}
		return max + 1;
	}

	public synchronized Stream updateStream(Account viewer, String id, String stamp, String name, Map<String, String> annotations) {
		Stream s = memberStream(viewer, id, true);
		if (!s.isDefault) {
			checkStamp(stamp, s.serverModifiedAt);
		}
		if (name != null && name.length() > 0) {
			s.name = name;
		}
		s.annotations.putAll(annotations);
		s.modifiedAt = now();
		s.serverModifiedAt = stamp();
		return s;
	}

	public synchronized Stream deleteStream(Account viewer, String id, String stamp) {
		Stream s = memberStream(viewer, id, true);
		if (s.isDefault || !s.ownerId.equals(viewer.id)) {
			throw new Failure(404, "not_found", "only its owner deletes a space");
		}
		checkStamp(stamp, s.serverModifiedAt);
		s.serverModifiedAt = stamp();
		s.serverDeletedAt = s.serverModifiedAt;
		for (String member : s.contributors) {
			addActivity(member, "stream", "deleted", s.id, null);
		}
		for (Item o : items.values()) {
			if (o.streams.contains(s.id) && !o.isDeleted()) {
				o.streams.remove(s.id);
				o.serverModifiedAt = stamp();
			}
		}
		return s;
	}

	/** Sets the viewer's order of spaces: each id listed takes its place in the list. */
	public synchronized void setPositions(Account viewer, List<String> ids) {
		int p = 0;
		for (String id : ids) {
			Stream s = "default".equals(id) ? viewer.defaultStream : streams.get(id);
			if (s != null && s.isMember(viewer.id)) {
				s.positions.put(viewer.id, p);
			}
			p++;
		}
	}

	/** Removes a contributor: the owner removes anyone, a contributor removes (leaves) only himself. */
	public synchronized void removeContributor(Account viewer, String streamId, String userId) {
		Stream s = memberStream(viewer, streamId, false);
		if (!s.contributors.contains(userId) || (!viewer.id.equals(s.ownerId) && !viewer.id.equals(userId))) {
			throw new Failure(404, "not_found", "no such contributor");
		}
		s.contributors.remove(userId);
		s.positions.remove(userId);
		s.serverModifiedAt = stamp();
		s.formerMembers.put(userId, s.serverModifiedAt);
	}

	// ---- objects ------------------------------------------------------------------------------

	/** The top-level object whose spaces decide who sees an object. */
	private Item root(Item o) {
		Item r = o;
		while (r.childOf != null && items.containsKey(r.childOf)) {
			r = items.get(r.childOf);
		}
		return r;
	}

	synchronized boolean canSee(Account viewer, Item o) {
		Item r = root(o);
		if (r.ownerId.equals(viewer.id) || o.ownerId.equals(viewer.id)) {
			return true;
		}
		for (String sid : r.streams) {
			Stream s = streams.get(sid);
			if (s != null && s.isMember(viewer.id)) {
				return true;
			}
		}
		return false;
	}

	/** The ids (as the viewer knows them) of the viewer's spaces an object is in. */
	synchronized List<String> shownStreams(Account viewer, Item o) {
		List<String> out = new ArrayList<String>();
		for (String sid : o.streams) {
			Stream s = streams.get(sid);
			if (s != null && s.isMember(viewer.id) && !s.isDeleted()) {
				out.add(shownId(s, viewer));
			}
		}
		return out;
	}

	synchronized Item visibleItem(Account viewer, String id) {
		Item o = items.get(id);
		if (o == null || !canSee(viewer, o)) {
			throw new Failure(404, "not_found", "no such object");
		}
		return o;
	}

	/**
	 * The objects of a space ("sync": all the viewer sees), changed at or after the $gte marker
	 * (tombstones too) or, without one, the live ones; oldest change first.
	 */
	synchronized List<Item> listItems(Account viewer, String streamId, String type, boolean topLevel, String query,
			String gte, String sort) {
		Stream s = "sync".equals(streamId) ? null : memberStream(viewer, streamId, false);
		List<Item> out = new ArrayList<Item>();
		for (Item o : items.values()) {
			if (!canSee(viewer, o)) {
				continue;
			}
			if (s != null && !root(o).streams.contains(s.id)) {
				continue;
			}
			if (gte == null ? o.isDeleted() : o.serverModifiedAt.compareTo(gte) < 0) {
				continue;
			}
			if ((type != null && !type.equals(o.type)) || (topLevel && o.childOf != null)) {
				continue;
			}
			if (query != null && (o.text == null || !o.text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
				continue;
			}
			out.add(o);
		}
		Comparator<Item> order;
		if (sort != null && sort.startsWith("created")) {
			order = Comparator.comparing((Item o) -> o.serverCreatedAt);
		} else {
			order = Comparator.comparing((Item o) -> o.serverModifiedAt);
		}
		if (sort != null && sort.endsWith("_desc")) {
			order = order.reversed();
		}
		out.sort(order);
		return out;
	}

	/** Creates an object in a space ("sync": in none; children go with their parent). */
	public synchronized Item createItem(Account viewer, String streamId, String type, String childOf, String text,
			List<String> tags, Map<String, String> annotations, String createdAt, String modifiedAt,
			Request.FilePart file, Boolean checked, Long position) {
		if (type == null || type.length() == 0) {
			throw new Failure(400, "invalid", "an object needs a type");
		}
		Stream s = "sync".equals(streamId) ? null : memberStream(viewer, streamId, true);
		Item parent = null;
		if (childOf != null) {
			parent = visibleItem(viewer, childOf);
			if (parent.isDeleted()) {
				throw new Failure(404, "not_found", "the parent object is deleted");
			}
		} else if (!"note".equals(type)) {
			throw new Failure(400, "invalid", "a " + type + " needs a parent (child_of)");
		}
		Item o = new Item(newId(), viewer.id, type, stamp());
		if (o.isMedia()) {
			if (file == null || file.data.length == 0) {
				throw new Failure(400, "invalid", "media needs its file (data)");
			}
			if (!allowed(file.contentType, file.filename)) {
				throw new Failure(400, "media_type", "media type not allowed: " + file.contentType);
			}
			if (file.data.length > UPLOAD_SIZE) {
				throw new Failure(413, "too_large", "the file is larger than the upload size");
			}
			if (storageUsed(viewer.id) + file.data.length > STORAGE_LIMIT) {
				throw new Failure(422, "over_quota", "the account's storage is full");
			}
			o.data = file.data;
			o.contentType = file.contentType;
			o.filename = file.filename;
		}
		o.childOf = childOf;
		o.text = text;
		if (tags != null) {
			o.tags.addAll(tags);
		}
		o.annotations.putAll(annotations);
		o.createdAt = createdAt != null ? createdAt : now();
		o.modifiedAt = modifiedAt != null ? modifiedAt : o.createdAt;
		if (checked != null) {
			o.checked = checked;
			o.checkedBy = checked ? viewer.id : null;
		}
		if (position != null) {
			o.position = position;
		}
		if (s != null) {
			o.streams.add(s.id);
		} else if (parent != null) {
			o.streams.addAll(root(parent).streams);
		}
		items.put(o.id, o);
		notifyMembers(viewer, o, "added");
		return o;
	}

	static boolean allowed(String contentType, String filename) {
		String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		for (String t : ALLOWED_TYPES) {
			if (t.endsWith("/") ? type.startsWith(t) : type.equals(t)) {
				return true;
			}
		}
		String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
		for (String e : ALLOWED_EXTENSIONS) {
			if (name.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates an object from the client's state. The fields of a full update (one that names the
	 * type) are replaced, tags included; annotations are merged in; check items take checked and
	 * position.
	 */
	public synchronized Item updateItem(Account viewer, String id, String stamp, Request r, Map<String, String> annotations) {
		Item o = visibleItem(viewer, id);
		if (o.isDeleted()) {
			throw new Failure(404, "not_found", "the object is deleted");
		}
		checkStamp(stamp, o.serverModifiedAt);
		if (r.has("type")) {
			o.text = r.param("text");
			o.tags.clear();
			o.tags.addAll(r.all("tags"));
		} else if (r.has("text")) {
			o.text = r.param("text");
		}
		o.annotations.putAll(annotations);
		if (r.has("checked")) {
			boolean c = "1".equals(r.param("checked")) || "true".equalsIgnoreCase(r.param("checked"));
			if (c != o.checked) {
				o.checked = c;
				o.checkedBy = c ? viewer.id : null;
			}
		}
		if (r.has("position")) {
			try {
				o.position = Long.parseLong(r.param("position").trim());
			} catch (NumberFormatException e) {
				throw new Failure(400, "invalid", "position is not a number");
			}
		}
		o.modifiedAt = now();
		o.serverModifiedAt = stamp();
		return o;
	}

	/** Puts a top-level object into one more of the viewer's spaces. */
	public synchronized Item addToStream(Account viewer, String streamId, String id, String stamp) {
		Stream s = memberStream(viewer, streamId, true);
		Item o = visibleItem(viewer, id);
		if (o.isDeleted() || o.childOf != null) {
			throw new Failure(404, "not_found", "no such top-level object");
		}
		checkStamp(stamp, o.serverModifiedAt);
		if (o.streams.add(s.id)) {
			notifyMembers(viewer, o, "added");
		}
		o.serverModifiedAt = stamp();
		return o;
	}

	/** Takes an object out of a space, or ("sync") deletes it with its children. */
	public synchronized Item removeFromStream(Account viewer, String streamId, String id, String stamp) {
		Item o = visibleItem(viewer, id);
		if (o.isDeleted()) {
			throw new Failure(404, "not_found", "the object is deleted");
		}
		checkStamp(stamp, o.serverModifiedAt);
		if ("sync".equals(streamId)) {
			notifyMembers(viewer, o, "deleted");
			delete(o);
		} else {
			Stream s = memberStream(viewer, streamId, false);
			if (!o.streams.remove(s.id)) {
				throw new Failure(404, "not_found", "the object is not in this space");
			}
			o.serverModifiedAt = stamp();
		}
		return o;
	}

	private void delete(Item o) {
		o.serverModifiedAt = stamp();
		o.serverDeletedAt = o.serverModifiedAt;
		o.data = null;
		for (Item c : items.values()) {
			if (o.id.equals(c.childOf) && !c.isDeleted()) {
				delete(c);
			}
		}
	}

	// ---- activities, invites, devices ---------------------------------------------------------

	/** Tells the other members of the object's shared spaces what the viewer did. */
	private void notifyMembers(Account actor, Item o, String action) {
		if (!"added".equals(action) && !"note".equals(o.type)) {
			return;
		}
		Set<String> told = new LinkedHashSet<String>();
		for (String sid : root(o).streams) {
			Stream s = streams.get(sid);
			if (s == null || s.isDeleted()) {
				continue;
			}
			Set<String> members = new LinkedHashSet<String>(s.contributors);
			members.add(s.ownerId);
			for (String member : members) {
				if (!member.equals(actor.id) && told.add(member)) {
					addActivity(member, o.type, action, s.id, o.id);
				}
			}
		}
	}

	private void addActivity(String userId, String type, String action, String streamId, String objectId) {
		activities.add(new Activity(newId(), userId, type, action, streamId, objectId));
	}

	synchronized List<Activity> activities(Account viewer) {
		List<Activity> out = new ArrayList<Activity>();
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).userId.equals(viewer.id)) {
				out.add(activities.get(i));
			}
		}
		return out;
	}

	public synchronized void markRead(Account viewer, List<String> ids) {
		for (Activity a : activities) {
			if (a.userId.equals(viewer.id) && ids.contains(a.id)) {
				a.read = true;
			}
		}
	}

	/** Publishes a notice, live from startAt (RFC 3339; null: now) until stopAt (null: no end). */
	public synchronized Notice publishNotice(String message, String uri, String startAt, String stopAt) {
		Notice n = new Notice(newId(), message, uri, startAt == null ? now() : startAt, stopAt);
		notices.add(n);
		return n;
	}

	synchronized List<Notice> notices() {
		return new ArrayList<Notice>(notices);
	}

	public synchronized Invite invite(Account from, String type, String streamId, String email, String text) {
		if (!"email".equals(type) || email == null || email.indexOf('@') < 0) {
			throw new Failure(400, "invalid", "an invite goes to an email address");
		}
		Stream s = streamId == null ? null : memberStream(from, streamId, true);
		if (s != null && s.isDefault) {
			throw new Failure(404, "not_found", "the default space is not shared");
		}
		Invite i = new Invite(newId(), from.id, s == null ? null : s.id, type, email, text, secret(),
				s == null ? from.userName : s.name, stamp());
		invites.put(i.id, i);
		return i;
	}

	synchronized List<Invite> invitesFrom(Account viewer) {
		List<Invite> out = new ArrayList<Invite>();
		for (Invite i : invites.values()) {
			if (i.fromUserId.equals(viewer.id)) {
				out.add(i);
			}
		}
		return out;
	}

	/** Claims an invite with its token: the claimer joins the space. 404 for a wrong or used one. */
	public synchronized Invite claim(Account claimer, String inviteId, String token) {
		Invite i = invites.get(inviteId);
		if (i == null || i.claimed || token == null || !token.equals(i.claimToken)) {
			throw new Failure(404, "not_found", "no such invite, or it is taken");
		}
		Stream s = i.streamId == null ? null : streams.get(i.streamId);
		if (s != null) {
			if (s.isDeleted()) {
				throw new Failure(404, "not_found", "the space is deleted");
			}
			if (!s.isMember(claimer.id)) {
				s.contributors.add(claimer.id);
				s.formerMembers.remove(claimer.id);
				s.positions.put(claimer.id, nextPosition(claimer.id));
				s.serverModifiedAt = stamp();
			}
		}
		i.claimed = true;
		i.claimedBy = claimer.id;
		i.serverModifiedAt = stamp();
		return i;
	}

	public synchronized String registerDevice(Account viewer, String type, String gcmId) {
		if (gcmId == null || gcmId.length() == 0) {
			throw new Failure(400, "invalid", "a device needs its registration id");
		}
		String id = newId();
		devices.put(id, viewer.id);
		return id;
	}

	public synchronized void unregisterDevice(Account viewer, String id) {
		if (!viewer.id.equals(devices.get(id))) {
			throw new Failure(404, "not_found", "no such device");
		}
		devices.remove(id);
	}

	private static void checkStamp(String given, String current) {
		if (given == null || given.length() == 0) {
			throw new Failure(400, "invalid", "server_modified_at is needed");
		}
		if (given.compareTo(current) < 0) {
			throw new Failure(409, "conflict", "changed on the server since " + given);
		}
	}

	// ---- for tests ----------------------------------------------------------------------------

	/** The first live object whose text contains the given text, or null. */
	public synchronized Item findItem(String text) {
		for (Item o : items.values()) {
			if (!o.isDeleted() && o.text != null && o.text.contains(text)) {
				return o;
			}
		}
		return null;
	}

	/** The first live space with this name, or null. */
	public synchronized Stream findStream(String name) {
		for (Stream s : streams.values()) {
			if (!s.isDeleted() && name.equals(s.name)) {
				return s;
			}
		}
		return null;
	}

	/** A note added on the server by an account (as its own client would), in its default space. */
	public synchronized Item addNote(String email, String text) {
		Account a = accountByEmail(email);
		if (a == null) {
			throw new Failure(404, "not_found", "no account " + email);
		}
		return createItem(a, "default", "note", null, text, null, new LinkedHashMap<String, String>(), null, null,
				null, null, null);
	}

	public synchronized List<Item> items() {
		return new ArrayList<Item>(items.values());
	}

	public synchronized List<Stream> streams() {
		return new ArrayList<Stream>(streams.values());
	}

	public synchronized List<Invite> invites() {
		return new ArrayList<Invite>(invites.values());
	}
}
