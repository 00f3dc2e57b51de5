/*
 * Client for the app's HTTP JSON API, covering streams, the objects in streams, invites,
 * activities, sign-in, devices and purchases. Each public method checks its inputs and builds a
 * list of name-value pairs (multipart parts for createObject). It sends that list through one of
 * the execute helpers, maps the HTTP status to an int result code and releases the response.
 * Successful bodies go through parseJsonResult, which unwraps the status/result envelope. Result 1
 * means the reply was fully read into the caller's model object or buffer; 5 means HTTP succeeded
 * but the body was not an ok envelope or failed to parse. getAccountInfo chains getLoginTicket,
 * registerAccount and fetchAccessToken in that order before handing off to the superclass.
 */
package com.lorrebex.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;
import com.obnonor.util.JsonUtils;
import com.obnonor.util.RecentActivityLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status tests such as isSuccess, isUnauthorized and isServerError, the GET/POST/remove helpers,
 * releaseResponse and fields such as baseUrl, source and debugLogging are inherited; only the PUT
 * and DELETE helpers and the envelope checks live in this class. Across the methods, 0 covers bad
 * input, no response or an unmapped status.
 */
public class LorreBexApiClient extends ApiErrors {

	/**
	 * Account preferences, loaded by createObject the first time a media object is uploaded and
	 * then reused from this field; they supply the upload size limit.
	 */
	private AccountPrefs accountPrefs;
	
	/**
	 * Hands the context to ApiErrors; the context field read later by createObject,
	 * getUpgradeActivity and checkNotifications is inherited, not declared here.
	 */
	public LorreBexApiClient(Context context) {
		super(context);
	}
	
	/**
	 * Fetches one page of streams into the caller's list, appending rather than clearing it.
	 * Returns 0 for a null list or no response, 1 once every entry has parsed, 2 when unauthorized
	 * and 11 on a server error. It returns 5 when HTTP succeeded but the body was not an ok
	 * envelope or failed partway, and entries parsed before such a failure stay in the list. With
	 * full false, only id, server_modified_at and name are read.
	 */
	public int getStreams(String query, boolean full, String modifiedAfter, 
			StringBuilder streamListModifiedAt, int offset, final int limit, List streams) {
		// v3/streams
		
		if (streams == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		
		if (query != null) {
			nvps.add(new BasicNameValuePair("q", query));
		}
		
		if (full) {
			nvps.add(new BasicNameValuePair("full", "1"));
		}
		
		if (modifiedAfter != null) {
			nvps.add(new BasicNameValuePair("server_modified_at$gte", modifiedAfter));
		}
		
		// An offset of 0 or below sends no offset parameter, and a limit of -1 sends no limit.
		// Example: offset 20 and limit 10 add offset=20 and limit=10.
		if (offset > 0) {
			nvps.add(new BasicNameValuePair("offset", Integer.toString(offset)));
		}
		
		if (limit != -1) {
			nvps.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		}
		
		// contributors=1 and sort=created_asc go on every request whatever the arguments.
		nvps.add(new BasicNameValuePair("contributors", "1"));
		
		//request streams in ascending creation date order
		nvps.add(new BasicNameValuePair("sort", "created_asc"));
		
		
		int result = 0;
		// true is passed as the auth argument, as in every stream call in this class.
		HttpResponse response = executeGet("/v3/streams", nvps, true);
			
		if (response != null) {
			if (isSuccess(response)) {
				// 5 marks HTTP success before the body is read; it only becomes 1 after the whole
				// array has parsed.
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						// The buffer is cleared even when the reply has no server_modified_at, so
						// the caller then sees an empty string instead of an older value.
						if (streamListModifiedAt != null) {
							streamListModifiedAt.setLength(0);
							if (jsonobj.has("server_modified_at")) {
								streamListModifiedAt.append(jsonobj.getString("server_modified_at"));
							}
						}
						
						JSONArray jsonStreams = jsonobj.getJSONArray("streams");
						JSONObject jsonStream = null;
						// id and server_modified_at are required for each entry; a missing one
						// throws JSONException, which ends the loop with result still 5.
						for (int i=0;i<jsonStreams.length();i++) {
							jsonStream = jsonStreams.getJSONObject(i);
							
							CatchStream newStream = new CatchStream();
							newStream.apiId = jsonStream.getString("id");
							newStream.serverModifiedAt = jsonStream.getString("server_modified_at");
							
							if (jsonStream.has("name")) {
								newStream.name = jsonStream.getString("name");
							}
							
							// Only a full request reads timestamps, owner, contributors,
							// annotations and position; otherwise these keep their CatchStream
							// defaults.
							if (full) {
								if (jsonStream.has("created_at")) {
									newStream.createdAt = UserAccount.parseDate(jsonStream.getString("created_at"));
								}
								
								if (jsonStream.has("modified_at")) {
									newStream.modifiedAt = UserAccount.parseDate(jsonStream.getString("modified_at"));
								}
								
								if (jsonStream.has("server_created_at")) {
									newStream.serverCreatedAt = jsonStream.getString("server_created_at");
								}
								
								if (jsonStream.has("server_deleted_at")) {
									newStream.serverDeletedAt = jsonStream.getString("server_deleted_at");
								}
								
								if (jsonStream.has("user")) {
									JSONObject jsonUser = jsonStream.getJSONObject("user");
									newStream.userId = jsonUser.getString("id");
									newStream.userName = jsonUser.getString("user_name");
								}
								
								if (jsonStream.has("contributor_count")) {
									newStream.contributorCount = jsonStream.getInt("contributor_count");
								}
								
								if (jsonStream.has("contributor_list")) {
									JSONArray jsonContribs = jsonStream.getJSONArray("contributor_list");
									// contributors stays unset for an empty JSON array, so an
									// empty list and a missing key look the same to callers.
									if (jsonContribs != null && jsonContribs.length() > 0) {
										newStream.contributors = new ArrayList(jsonContribs.length());
										for (int j=0; j<jsonContribs.length(); j++) {
											JSONObject jsonCont = jsonContribs.getJSONObject(j);
											CatchUser cont = new CatchUser();
											cont.userId = jsonCont.getString("id");
											cont.userName = jsonCont.getString("user_name");
											newStream.contributors.add(cont);
										}
									}
								}
								
								if (jsonStream.has("annotations")) {
									newStream.annotations = jsonStream.getJSONObject("annotations");
								}
								
								if (jsonStream.has("position")) {
									newStream.position = jsonStream.getInt("position");
								}
							}
							
							streams.add(newStream);
						}
						result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + "/v3/streams", e);
				}
			}
			else if (isUnauthorized(response)) {
				result = 2;
			}
			else if (isServerError(response)) {
				result = 11;
			}
						
			// Released for every reply that arrived, whatever its status, after all reading of the
			// body is done.
			releaseResponse(response);
		}		
		return result;
	}

	
	/**
	 * DELETEs one contributor from a stream, with no query parameters. Returns 0 for a null id, no
	 * response or an unmapped status, and 1 when the body's status is ok. It returns 5 when HTTP
	 * succeeded but the envelope was not ok or unreadable, 2 when unauthorized and 11 on a server
	 * error.
	 */
	public int removeStreamContributor(String streamId, String contributorId) {
		// DELETE v3/streams/{stream id}/contributors/{id}		
		
		int result = 0;
		
		if (streamId == null || contributorId == null) {
			return 0;
		}
		
		String api = "/v3/streams/"+streamId+"/contributors/"+contributorId;
		
		HttpResponse response = executeDelete(api, null, true);
		if (response != null) {
			if (isSuccess(response)) {
			
				result = 5;
				
				// Only the envelope's status field is checked; no result data is read from the
				// reply.
				boolean processed = isOkResponse(response);
			
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isUnauthorized(response)) {
					result = 2;
				}
				else if (isServerError(response)) {
					result = 11;
				}
			}
			releaseResponse(response);
		}
		else result = 0;
		
		return result;
	}
	
	
	/**
	 * POSTs a new stream. On success it writes the server's id and server_modified_at, plus any
	 * returned timestamps, deletion mark and annotations, back into the same CatchStream. A null
	 * stream or name returns 0 without a request.
	 */
	public int createStream(CatchStream stream) {
		// POST v3/streams
		int result = 0;
		
		if (stream == null || stream.name == null) {
			return result;
		}
		
		List nvps = new ArrayList();
		// The name goes through CatchStream.truncate before sending, and source is the inherited
		// source value.
		nvps.add(new BasicNameValuePair("name", CatchStream.truncate(stream.name)));
		nvps.add(new BasicNameValuePair("source", source));
		// -1 marks an unset time; such fields are left out instead of being formatted.
		if (stream.createdAt != -1L) {
			nvps.add(new BasicNameValuePair("created_at", UserAccount.formatDate(stream.createdAt)));
		}
		
		if (stream.modifiedAt != -1L) {
			nvps.add(new BasicNameValuePair("modified_at", UserAccount.formatDate(stream.modifiedAt)));
		}
		
		String color = stream.getColor();		
		if (color != null) {
			// The colour from getColor travels as the user:color parameter, the same key
			// updateStream uses.
			nvps.add(new BasicNameValuePair("user:color", color));
		}
		
		HttpResponse response = executePost("/v3/streams", nvps, null, true, null);
		if (response != null) {
			
			if (isSuccess(response)) {				
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						// id and server_modified_at are required; a reply without them throws,
						// leaving result 5 and apiId unset.
						stream.apiId = jsonobj.getString("id");
						stream.serverModifiedAt = jsonobj.getString("server_modified_at");
						
						if (jsonobj.has("created_at")) {
							stream.createdAt = UserAccount.parseDate(jsonobj.getString("created_at"));
						}
						
						if (jsonobj.has("modified_at")) {
							stream.modifiedAt = UserAccount.parseDate(jsonobj.getString("modified_at"));
						}
						
						if (jsonobj.has("server_deleted_at")) {
							stream.serverDeletedAt = jsonobj.getString("server_deleted_at");
						}
						
						if (jsonobj.has("annotations")) {
							stream.annotations = jsonobj.getJSONObject("annotations");
						}
						
						processed = true;
					}					
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + "/v3/streams", e);
				}
				
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		
		return result;
	}

	
	/**
	 * PUTs a new name and colour for an existing stream. apiId, name and serverModifiedAt must all
	 * be set, or 0 comes back with no request. The current serverModifiedAt goes along with the
	 * request. A conflict reply maps to 13 and not found to 9. On success, the reply's name,
	 * deletion mark and annotations replace the local values.
	 */
	public int updateStream(CatchStream stream) {
		// PUT /v3/streams/{id}		
		int result = 0;
		
		if (stream == null || stream.apiId == null || stream.name == null || stream.serverModifiedAt == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		
		nvps.add(new BasicNameValuePair("server_modified_at", stream.serverModifiedAt));
		nvps.add(new BasicNameValuePair("name", CatchStream.truncate(stream.name)));
		
		String color = stream.getColor();		
		if (color != null) {
			nvps.add(new BasicNameValuePair("user:color", color));
		}
		
		String api = "/v3/streams/"+stream.apiId;
		HttpResponse response = executePut(api, nvps, true);
		if (response != null) {
					
			if (isSuccess(response)) {
				result = 5;
				
				boolean processed = false;
					
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						//the "default" stream keeps its server_modified_at
						if (!"default".equals(stream.apiId)) {
							stream.serverModifiedAt = jsonobj.getString("server_modified_at");
						}
						
						if (jsonobj.has("name")) {
							stream.name = jsonobj.getString("name");
						}
						
						if (jsonobj.has("server_deleted_at")) {
							stream.serverDeletedAt = jsonobj.getString("server_deleted_at");
						}
						
						if (jsonobj.has("annotations")) {
							stream.annotations = jsonobj.getJSONObject("annotations");
						}
						
						processed = true;
					}					
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from PUT " + api, e);
				}
				
				if (processed) result = 1;
			}
			else {
				if (isUnauthorized(response)) {result = 2;}
				else if (isServerError(response)) {result = 11;}
				else if (isNotFound(response)) {result = 9;}
				else if (isConflict(response)) {result = 13;}
				else result = 0;
			}
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * Removes a stream through executeRemove, sending its serverModifiedAt. As in
	 * removeStreamContributor, only the envelope status is checked, so success leaves the
	 * CatchStream unchanged. Unauthorized maps to 2, server error to 11, not found to 9, conflict
	 * to 13 and anything else to 0.
	 */
	public int deleteStream(CatchStream stream) {
		// v3/streams/{id}
		
		int result = 0;
		
		if (stream == null || stream.apiId == null || stream.serverModifiedAt == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("server_modified_at", stream.serverModifiedAt));
		
		String api = "/v3/streams/"+stream.apiId;
		HttpResponse response = executeRemove(api, nvps);
		
		if (response != null) {
			if (isSuccess(response)) {
				//decode json result
				result = 5;
				
				boolean processed = isOkResponse(response);
							
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) { result = 9; }
				else if (isConflict(response)) {result = 13;}
			}		
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * PUTs the whole stream order as a repeated stream parameter, in list order. Example: [a, b,
	 * c] becomes stream=a&stream=b&stream=c. Any HTTP success gives 1 at once without reading the
	 * body. A null or empty list returns 0 with no request.
	 */
	public int updateStreamPositions(List streamIds) {
		int result = 0;
		
		if (streamIds == null || streamIds.isEmpty()) {
			return 0;
		}
		
		List nvps = new ArrayList();
		
		Iterator i = streamIds.iterator();
		while (i.hasNext()) {
			nvps.add(new BasicNameValuePair("stream", (String)i.next()));
		}
		
		HttpResponse response = executePut("/v3/streams/positions", nvps, true);
		if (response != null) {
					
			if (isSuccess(response)) {
				result = 1;
			}
			else {
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) result = 9;
				else if (isConflict(response)) result = 13;
				else result = 0;
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;		
	}
	
	
	/**
	 * GETs the objects of one stream and replaces stream.objects with a fresh list built from the
	 * reply. It also updates the stream's timestamps, deletion mark and object count. Returns 1
	 * after all objects parse and 5 if HTTP succeeded but parsing did not finish. Unauthorized
	 * gives 2, server error 11, not found 9 and anything else 0.
	 */
	public int getStreamObjects(CatchStream stream, String type, boolean topLevelOnly, String query,
			boolean full, StringBuilder streamModifiedAt, int offset,
			int limit, String sortStr) {
		// GET v3/streams/{id}
		
		int result = 0;		
		
		if (stream == null || stream.apiId == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		
		if (type != null) {
			nvps.add(new BasicNameValuePair("type", type));
		}
		
		if (topLevelOnly) {
			nvps.add(new BasicNameValuePair("topLevel", "1"));
		}
		
		if (query != null) {
			nvps.add(new BasicNameValuePair("q", query));
		}
		
		if (full) {
			nvps.add(new BasicNameValuePair("full", "1"));
		}
		
		// The change filter comes from the stream itself, not from an argument. A non-empty
		// serverModifiedAt asks only for changes at or after that value; null or empty fetches
		// without the filter.
		if (stream.serverModifiedAt != null && stream.serverModifiedAt.length() > 0) {
			nvps.add(new BasicNameValuePair("server_modified_at$gte", stream.serverModifiedAt));
		}
		
		if (offset > 0) {
			nvps.add(new BasicNameValuePair("offset", Integer.toString(offset)));
		}
		
		if (limit != -1) {
			nvps.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		}
	
		if (sortStr != null) {
			nvps.add(new BasicNameValuePair("sort", sortStr));
		}
		
		String api = "/v3/streams/"+stream.apiId;
		HttpResponse response = executeGet(api, nvps, true);
			
		if (response != null) {
			if (isSuccess(response)) {
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						// Cleared before use, so a reply without server_modified_at leaves the
						// buffer empty.
						if (streamModifiedAt != null) {
							streamModifiedAt.setLength(0);
							if (jsonobj.has("server_modified_at")) {
								streamModifiedAt.append(jsonobj.getString("server_modified_at"));
							}
						}
						
						if (jsonobj.has("created_at")) {
							stream.createdAt = UserAccount.parseDate(jsonobj.getString("created_at"));
						}
						
						if (jsonobj.has("modified_at")) {
							stream.modifiedAt = UserAccount.parseDate(jsonobj.getString("modified_at"));
						}
						
						if (jsonobj.has("server_deleted_at")) {
							stream.serverDeletedAt = jsonobj.getString("server_deleted_at");
						}
						
						if (jsonobj.has("count")) {
							stream.objectCount = jsonobj.getInt("count");
						}
						
						JSONArray jsonobjs = jsonobj.getJSONArray("objects");
						// stream.objects is replaced before the loop, so a parse failure partway
						// leaves a partial list on the stream with result 5.
						stream.objects = new ArrayList(jsonobjs.length());
						
						JSONObject jsonCatchObj = null;
						for (int i=0; i<jsonobjs.length(); ++i) {
							jsonCatchObj = jsonobjs.getJSONObject(i);
							
							CatchObject newObj = new CatchObject();
							// id, server_modified_at and type are read for every object; all other
							// fields only when full is set.
							newObj.apiId = jsonCatchObj.getString("id");
							newObj.serverModifiedAt = jsonCatchObj.getString("server_modified_at");
							newObj.type = jsonCatchObj.getString("type");
							
							if (full) {

								if (jsonCatchObj.has("created_at")) {
									newObj.createdAt = UserAccount.parseDate(jsonCatchObj.getString("created_at"));
								}
								
								if (jsonCatchObj.has("modified_at")) {
									newObj.modifiedAt = UserAccount.parseDate(jsonCatchObj.getString("modified_at"));
								}
								
								if (jsonCatchObj.has("server_deleted_at")) {
									newObj.serverDeletedAt = jsonCatchObj.getString("server_deleted_at");
								}
								
								if (jsonCatchObj.has("legacy_v2_share")) {
									newObj.legacyV2Share = jsonCatchObj.getBoolean("legacy_v2_share");
								}
								
								if (jsonCatchObj.has("child_of")) {
									newObj.parentApiId = jsonCatchObj.getString("child_of");
								}
								
								if (jsonCatchObj.has("text")) {
									newObj.text = jsonCatchObj.getString("text");
								}
								
								if (jsonCatchObj.has("content_type")) {
									newObj.contentType = jsonCatchObj.getString("content_type");
								}
								
								if (jsonCatchObj.has("size")) {
									newObj.size = jsonCatchObj.getLong("size");
								}
								
								if (jsonCatchObj.has("filename")) {
									newObj.filename = jsonCatchObj.getString("filename");
								}
								
								if (jsonCatchObj.has("tags")) {
									JSONArray jsonTags = jsonCatchObj.getJSONArray("tags");
									for (int j=0; j<jsonTags.length(); ++j) {
										// addTag and addStreamId are called once per element, so
										// tags and stream ids build up on the new object in reply
										// order.
										newObj.addTag(jsonTags.getString(j));
									}
								}
								
								if (jsonCatchObj.has("annotations")) {
									newObj.annotations = jsonCatchObj.getJSONObject("annotations");
								}
								
								if (jsonCatchObj.has("streams")) {
									JSONArray jsonStreams = jsonCatchObj.getJSONArray("streams");
									int numStreams = jsonStreams.length();
									for (int j=0; j<numStreams; ++j) {
										newObj.addStreamId(jsonStreams.getString(j));
									}
								}
								
								if (jsonCatchObj.has("user")) {
									JSONObject jsonUser = jsonCatchObj.getJSONObject("user");
									// Each field of the user and checked_by sub-objects is checked
									// separately, so a partial sub-object fills only the fields it
									// has.
									if (jsonUser.has("id")) {
										newObj.ownerId = jsonUser.getString("id");
									}
								
									if (jsonUser.has("user_name")) {
										newObj.ownerName = jsonUser.getString("user_name");
									}
								}
								
								if (jsonCatchObj.has("checked_by")) {
									JSONObject jsonCheckedBy = jsonCatchObj.getJSONObject("checked_by");
									if (jsonCheckedBy.has("id")) {
										newObj.checkedById = jsonCheckedBy.getString("id");
									}
								
									if (jsonCheckedBy.has("user_name")) {
										newObj.checkedByName = jsonCheckedBy.getString("user_name");
									}
								}
								
								if (jsonCatchObj.has("checked")) {
									newObj.checked = jsonCatchObj.getBoolean("checked");
								}
								
								if (jsonCatchObj.has("position")) {
									newObj.position = jsonCatchObj.getLong("position");
								}
							}
					
							stream.objects.add(newObj);
						}
						
						result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + api, e);
				}
				
			}
			else {
				result = 0;
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) { result = 9; }
			}
					
			releaseResponse(response);
		}
		
		return result;
	}
	
	
	/**
	 * Uploads a new object into a stream as a multipart POST, then writes the server's id, times,
	 * owner, size and filename back into catchObj. It returns 0 for a null object, type or stream,
	 * for a comment without text, or for media lacking data or a content type. It also returns 0
	 * when the file cannot be opened, and 19 when the local file exceeds the upload limit;
	 * otherwise the mapped status.
	 */
	public int createObject(CatchObject catchObj, String streamId) {
		// v3/streams/{stream id}
		int result = 0;
		
		if (catchObj == null) {
			return result;
		}
		
		if (catchObj.type == null) {
			return result;
		}
		
		if (streamId == null) {
			return result;
		}
		
		try {
			List nvps = new ArrayList();
				
			if (catchObj.type != null) {
				nvps.add(new StringPart("type", catchObj.type, "UTF-8"));
			}
			
			if (catchObj.createdAt != -1L) {
				nvps.add(new StringPart("created_at", UserAccount.formatDate(catchObj.createdAt), "UTF-8"));
			}
			
			if (catchObj.modifiedAt != -1L) {
				nvps.add(new StringPart("modified_at", UserAccount.formatDate(catchObj.modifiedAt), "UTF-8"));
			}
			
			if (catchObj.parentApiId != null) {
				nvps.add(new StringPart("child_of", catchObj.parentApiId, "UTF-8"));
			}
			
			// goodText is false for null or empty text.
			boolean goodText = (catchObj.text != null && catchObj.text.length() > 0);
			if (catchObj.type.equals("comment") && !goodText) {
				// a comment without text is not sent
				return result;
			}
			
			if (goodText) {
				// indexOf(0) looks for the NUL character; any found are stripped, and the cleaned
				// text is written back into catchObj, so the caller's object changes even if the
				// upload later fails.
				if (catchObj.text.indexOf(0) != -1) {
					catchObj.text = catchObj.text.replaceAll("\0", "");
				}
				nvps.add(new StringPart("text", catchObj.text, "UTF-8"));
			}
			
			// Each tag becomes its own tags part, so the field repeats once per tag.
			if (catchObj.tags != null) {
				Iterator i = catchObj.tags.iterator();
				while (i.hasNext()) {
					nvps.add(new StringPart("tags", (String)i.next(), "UTF-8"));
				}
			}
			
			// Every annotation key becomes a top-level part named after the key. A value that
			// cannot be read as a string is logged and skipped, and the remaining keys still go
			// out.
			if (catchObj.annotations != null) {				
				Iterator i = catchObj.annotations.keys();
				String key = null;
				String value = null;
				
				while (i.hasNext()) {
					key = (String)i.next();
					try {
						value = catchObj.annotations.getString(key);
						nvps.add(new StringPart(key, value, "UTF-8"));
					}
					catch (JSONException e) {
						logError("caught a JSONException building request for param " + key, e);
					}
				}		
			}
			
			// Media objects need both a file and a content type. The file's length is compared
			// with the account upload limit, so an oversize file returns 19 without contacting the
			// server.
			if (catchObj.isMedia()) {
				if (catchObj.data == null || catchObj.contentType == null) {
					return 0;
				}
				
				// Loaded once, then kept in the field for later calls.
				if (accountPrefs == null) {
					accountPrefs = AccountPrefs.from(context);
				}
				
				if (catchObj.data.length() > accountPrefs.uploadSize) {
					return 19;
				}
				
				// FilePart opens the file here; a missing file throws FileNotFoundException, which
				// is caught at the end of this method with result still 0.
				FilePart fileBody = new FilePart("data", catchObj.data, catchObj.contentType, null);
				nvps.add(fileBody);
			}
			
			
			// Check items always send checked as 1 or 0 together with their position, including
			// position 0.
			if (catchObj.isCheckItem()) {
				nvps.add(new StringPart("checked", catchObj.checked ? "1" : "0", "UTF-8"));
				nvps.add(new StringPart("position", Long.toString(catchObj.position), "UTF-8"));
			}
			
			// toArray with a typed array throws ArrayStoreException if any element is not a
			// Part. Every entry added to nvps above must therefore be of that type.
			Part[] parts = (Part[]) nvps.toArray(new Part[nvps.size()]);
			
			String api = "/v3/streams/"+streamId;
			// Parts are passed instead of name-value pairs, so the body goes out as multipart;
			// true is the auth flag.
			HttpResponse response = executePost(api, null, parts, true, null); 
			
			if (response != null) {
				if (isSuccess(response)) {
					result = 5;
					
					try {
						JSONObject jsonobj = parseJsonResult(response);
						
						if (jsonobj != null) {
		   					catchObj.apiId = jsonobj.getString("id");
		   					catchObj.serverModifiedAt = jsonobj.getString("server_modified_at");
		   					
		   					if (jsonobj.has("created_at")) {
		   						catchObj.createdAt = UserAccount.parseDate(jsonobj.getString("created_at"));
		   					}
		   					
		   					if (jsonobj.has("modified_at")) {
		   						catchObj.modifiedAt = UserAccount.parseDate(jsonobj.getString("modified_at"));
		   					}
		   					
		   					if (jsonobj.has("server_deleted_at")) {
		   						catchObj.serverDeletedAt = jsonobj.getString("server_deleted_at");
		   					}		   					
							
		   					if (jsonobj.has("user")) {
		   						JSONObject jsonUser = jsonobj.getJSONObject("user");
		   						if (jsonUser.has("id")) {
		   							catchObj.ownerId = jsonUser.getString("id");
		   						}
		   						
		   						if (jsonUser.has("user_name")) {
		   							catchObj.ownerName = jsonUser.getString("user_name");
		   						}
		   					}
		   					
			   				// size and filename are reset to -1 and null when the reply lacks
			   				// them, so older local values do not outlive a successful upload.
			   				if (jsonobj.has("size")) {
			   					catchObj.size = jsonobj.getLong("size");
			   				}
			   				else {
			   					catchObj.size = -1L;
			   				}
			   					
			   				if (jsonobj.has("filename")) {
			   					catchObj.filename = jsonobj.getString("filename");
			   				}
			   				else {
			   					catchObj.filename = null;
			   				}
			   					
			    			result = 1;
						}
					}
					catch (JSONException e) {
						logError("caught a JSONException processing response from POST " + api, e);
					}
				}
				else {
					// Unauthorized maps to 2, bad request to 12, unprocessable to 10, forbidden to
					// 8, and payload too large to 19, the same code the local size check returns.
					// Server error maps to 11.
					result = 0;
					if (isUnauthorized(response)) result = 2;
					else if (isBadRequest(response)) result = 12;
					else if (isUnprocessable(response)) result = 10;
					else if (isForbidden(response)) { result = 8; }
					else if (isPayloadTooLarge(response)) { result = 19; }
					else if (isServerError(response)) result = 11;
				}
				
				releaseResponse(response);
			}
			else {
				result = 0;
			}
			
		}
		catch (FileNotFoundException e) {
			// Reached when FilePart cannot open catchObj.data; the path is logged and 0 is
			// returned.
			logError("caught a FileNotFoundException in createObject() for file: " + catchObj.data.getAbsolutePath(), e);
		}
		
		return result;
	}
	

	/**
	 * PUTs only the object's serverModifiedAt to the per-stream object path, with no other fields.
	 * On success, the server_modified_at from the reply replaces the local value. Unauthorized
	 * gives 2, server error 11, not found 9, conflict 13 and anything else 0.
	 */
	public int updateStreamObject(CatchObject catchObj, String streamId) {
		// PUT v3/streams/{str fkey}/{id}
		
		int result = 0;
		
		if (catchObj == null || catchObj.apiId == null) {
			return 0;
		}
		
		if (streamId == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("server_modified_at", catchObj.serverModifiedAt));
		
		String api = "/v3/streams/"+streamId+"/"+catchObj.apiId;
		HttpResponse response = executePut(api, nvps, true);
			
		if (response != null) {
			if (isSuccess(response)) {
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
	   					catchObj.serverModifiedAt = jsonobj.getString("server_modified_at");
	   					
	    				result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from PUT " + api, e);
				}
				
			}
			else {
				if (isUnauthorized(response)) {result = 2;}
				else if (isServerError(response)) {result = 11;}
				else if (isNotFound(response)) {result = 9;}
				else if (isConflict(response)) {result = 13;}
				else result = 0;
			}
					
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;		
	}
	
	
	/**
	 * Pushes local changes to an object (type, parent, text, tags, annotations, check state) with
	 * a PUT on the sync path, and may follow it with a second PUT described below. It returns 0
	 * before any request if apiId, serverModifiedAt or type is null, or for a comment without
	 * text.
	 */
	public int syncObject(CatchObject obj) {
		// PUT /v3/streams/sync/{object id}		

		int result = 0;
		
		if (obj == null || obj.apiId == null || obj.serverModifiedAt == null || obj.type == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
	
		nvps.add(new BasicNameValuePair("server_modified_at", obj.serverModifiedAt));
	
		nvps.add(new BasicNameValuePair("type", obj.type));
		
		// type and server_modified_at always go; child_of only when a parent is set.
		if (obj.parentApiId != null) {
			nvps.add(new BasicNameValuePair("child_of", obj.parentApiId));
		}
		
		boolean goodText = (obj.text != null && obj.text.length() > 0);
		if (obj.type.equals("comment") && !goodText) {
			// a comment without text is not sent
			return 0;
		}
		if (goodText) {
			nvps.add(new BasicNameValuePair("text", obj.text));
		}
		
		if (obj.tags != null) {
			Iterator i = obj.tags.iterator();
			while (i.hasNext()) {
				nvps.add(new BasicNameValuePair("tags", (String)i.next()));
			}
		}
		
		boolean hasKeepReminder = false;
		if (obj.annotations != null) {	
			// nondestructive=1 is added whenever annotations exist, even an empty set, and only on
			// this first request.
			nvps.add(new BasicNameValuePair("nondestructive", "1"));
			
			Iterator i = obj.annotations.keys();
			String key = null;
			String value = null;
			
			while (i.hasNext()) {
				key = (String)i.next();
				try {
					// Example: annotations {catch:reminder_at: "-1", color: "red"} send
					// nondestructive=1, full=1 and color=red, and set hasKeepReminder. A reminder
					// with any other value is sent like a normal annotation.
					if (key.equals("catch:reminder_at")) {
						value = obj.annotations.getString(key);
						if (value != null && value.equals(Long.toString(-1))) {
							//a reminder_at of -1 is not sent; the 'full' flag is sent instead
							hasKeepReminder = true;
							nvps.add(new BasicNameValuePair("full", "1"));
							continue;
						}
					}
					nvps.add(new BasicNameValuePair(key, obj.annotations.getString(key)));
				}
				catch (JSONException e) {
					logError("caught a JSONException building request for param " + key, e);
				}
			}		
		}
		
		if (obj.isCheckItem()) {
			nvps.add(new BasicNameValuePair("checked", obj.checked ? "1" : "0"));
			nvps.add(new BasicNameValuePair("position", Long.toString(obj.position)));
		}
		
		//send request the local change
		String api = "/v3/streams/sync/"+obj.apiId;
		HttpResponse response = executePut(api, nvps, true);
		if (response != null) {
			if (isSuccess(response)) {
				//decode json result
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						// serverModifiedAt is refreshed first, so the follow-up request below
						// carries the newest value.
						obj.serverModifiedAt = jsonobj.getString("server_modified_at");
						
						//take the server's annotations when the reminder was kept
						if (hasKeepReminder && jsonobj.has("annotations")) {
							obj.annotations = jsonobj.getJSONObject("annotations");
						}
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from PUT " + api, e);
				}
							
				if (processed) result = 1;
			}
			else {
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) result = 9;
				else if (isConflict(response)) result = 13;
			}	
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		// The second PUT runs only after the first one returned 1. Its annotations are the
		// server's set when the reply included them, otherwise the local set. The reminder key is
		// removed from that map, so it is also gone from obj afterwards.
		if (hasKeepReminder && result == 1 && obj.annotations != null) {
			//resend the annotations without the reminder and without the 'full' flag
			obj.annotations.remove("catch:reminder_at");
			
			nvps.clear();
			nvps.add(new BasicNameValuePair("server_modified_at", obj.serverModifiedAt));
			Iterator i = obj.annotations.keys();
			String key = null;
			
			while (i.hasNext()) {
				key = (String)i.next();
				try {
					nvps.add(new BasicNameValuePair(key, obj.annotations.getString(key)));
				}
				catch (JSONException e) {
					logError("caught a JSONException building request for param " + key, e);
				}
			}
			
			// This outcome replaces result, except that a null response keeps the 1 from the first
			// request. The second PUT carries only server_modified_at and the annotations: no
			// nondestructive flag, type, text or tags.
			response = executePut(api, nvps, true);
			if (response != null) {
				if (isSuccess(response)) {
					//decode json result
					boolean processed = false;
					result = 5;
					
					try {
						JSONObject jsonobj = parseJsonResult(response);
						
						if (jsonobj != null) {
							obj.serverModifiedAt = jsonobj.getString("server_modified_at");
							processed = true;
						}
					}
					catch (JSONException e) {
						logError("caught a JSONException processing response from PUT " + api, e);
					}
								
					if (processed) result = 1;
				}
				else {
					if (isUnauthorized(response)) result = 2;
					else if (isServerError(response)) result = 11;
					else if (isNotFound(response)) result = 9;
					else if (isConflict(response)) result = 13;
				}	
				
				releaseResponse(response);
			}
		}
		
		return result;
	}

	
	/**
	 * Removes an object from one stream through executeRemove, sending its serverModifiedAt. On
	 * success it stores the new server_modified_at and any server_deleted_at. deleteObject reuses
	 * it with the stream id sync, which gives /v3/streams/sync/{object id}. Unauthorized gives 2,
	 * server error 11, not found 9 and conflict 13.
	 */
	public int removeObjectFromStream(CatchObject obj, String streamId) {
		// v3/streams/{id}/{object id}
		
		int result = 0;
		
		if (obj == null || obj.apiId == null || obj.serverModifiedAt == null || streamId == null) {
			return 0;
		}
	
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("server_modified_at", obj.serverModifiedAt));
		
		String api = "/v3/streams/"+streamId+"/"+obj.apiId;
		HttpResponse response = executeRemove(api, nvps);
		if (response != null) {
		
			if (isSuccess(response)) {
				//decode json result
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						obj.serverModifiedAt = jsonobj.getString("server_modified_at");
						
						if (jsonobj.has("server_deleted_at")) {
							obj.serverDeletedAt = jsonobj.getString("server_deleted_at");
						}						
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from PUT " + api, e);
				}
						
				if (processed) result = 1;
			}
			else {
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) result = 9;
				else if (isConflict(response)) result = 13;
			}	
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * Same preconditions and result codes as removeObjectFromStream; only the stream path segment
	 * is fixed.
	 */
	public int deleteObject(CatchObject obj) {
		return removeObjectFromStream(obj, "sync");
	}
	
	
	/**
	 * Appends the user's invites to results. Unlike getStreams, an offset of 0 is sent (any offset
	 * of 0 or more), and a limit of -1 omits the limit. Returns 1 once every invite parses, 5 for
	 * a partial or non-ok body, and 2 or 11 for unauthorized or server error.
	 */
	public int getInvites(int offset, int limit, List results) {
		//GET /v3/invites?offset=0&limit=20
		
		int result = 0;
		
		if (results == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		
		if (offset >= 0) {
			nvps.add(new BasicNameValuePair("offset", Integer.toString(offset)));
		}
		
		if (limit != -1) {
			nvps.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		}
		
		HttpResponse response = executeGet("/v3/invites", nvps, true);
		if (response != null) {		
			if (isSuccess(response)) {
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						JSONArray jsonInvites = jsonobj.getJSONArray("invites");
						
						JSONObject jsonInvite = null;
						for (int i=0; i<jsonInvites.length(); ++i) {
							jsonInvite = jsonInvites.getJSONObject(i);
			
							Invite inv = new Invite();
							inv.inviteId = jsonInvite.getString("id");
							inv.serverModifiedAt = jsonInvite.getString("server_modified_at");
							
							// has is true even for a key holding JSON null, so isNull is checked
							// too; org.json's getString would otherwise store the text null.
							if (jsonInvite.has("server_deleted_at") && !jsonInvite.isNull("server_deleted_at")) {
								inv.serverDeletedAt = jsonInvite.getString("server_deleted_at");
							}
							
							if (jsonInvite.has("stream") && !jsonInvite.isNull("stream")) {
								inv.streamApiId = jsonInvite.getString("stream");
							}
							
							if (jsonInvite.has("type") && !jsonInvite.isNull("type")) {
								inv.type = jsonInvite.getString("type");
							}
							
							if (jsonInvite.has("name") && !jsonInvite.isNull("name")) {
								inv.inviteName = jsonInvite.getString("name");
							}
							
							if (jsonInvite.has("text") && !jsonInvite.isNull("text")) {
								inv.text = jsonInvite.getString("text");
							}
							
							if (jsonInvite.has("email") && !jsonInvite.isNull("email")) {
								inv.email = jsonInvite.getString("email");
							}
							
							if (jsonInvite.has("claimed") && !jsonInvite.isNull("claimed")) {
								inv.claimed = jsonInvite.getBoolean("claimed");
							}
							
							if (jsonInvite.has("gifted_streams") && !jsonInvite.isNull("gifted_streams")) {
								inv.giftedStreams = jsonInvite.getInt("gifted_streams");
							}
							
							if (jsonInvite.has("gift_streams") && !jsonInvite.isNull("gift_streams")) {
								inv.giftStreams = jsonInvite.getInt("gift_streams");
							}
							
							results.add(inv);
						}
						
						result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + "/v3/invites", e);
				}
			}
			else {
				result = 0;
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
			}
						
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * Creates an invite with no stream attached, through createInvite.
	 */
	public int sendInvite(Invite inv) {
		return createInvite(inv, null);
	}
	
	
	/**
	 * The stream parameter goes out only for a non-empty streamId, and text only when non-empty.
	 * Any non-email type returns 0 without a request, and the parameters built so far are dropped.
	 * On success the new id and server_modified_at are stored in inv.
	 */
	public int createInvite(Invite inv, String streamId) {
		// POST /v3/invites
		// only the email type is sent
		
		int result = 0;
		
		if (inv == null || inv.type == null) {
			return 0;
		}
		
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("type", inv.type));
		
		if (streamId != null && streamId.length() > 0) {
			nvps.add(new BasicNameValuePair("stream", streamId));
		}
		
		if (inv.text != null && inv.text.length() > 0) {
			nvps.add(new BasicNameValuePair("text", inv.text));
		}
		
		if (inv.type.equals("email")) {
			nvps.add(new BasicNameValuePair("email", inv.email));
		
			HttpResponse response = executePost("/v3/invites", nvps, null, true, null);
			
			if (response != null) {
				result = 0;
				if (isSuccess(response)) {
					boolean processed = false;
					result = 5;
					
					try {
						JSONObject jsonobj = parseJsonResult(response);
						
						if (jsonobj != null) {
							inv.inviteId = jsonobj.getString("id");
							inv.serverModifiedAt = jsonobj.getString("server_modified_at");
							
							processed = true;
						}
					}
					catch (JSONException e) {
						logError("caught a JSONException processing response from POST " + "/v3/invites", e);
					}
					
					if (processed) result = 1;
				}
				else {
					if (isUnauthorized(response)) result = 2;
					else if (isServerError(response)) result = 11;
				}
				
				releaseResponse(response);
			}
			else {
				result = 0;
			}
		}
		
		return result;
	}
	
	
	/**
	 * POSTs the claim token to the invite's claim path. On success both server_modified_at and
	 * name must be in the reply, or result stays 5. Not found is tested before unauthorized and
	 * maps to 9.
	 */
	public int claimInvite(Invite inv, String ticket) {
		// POST /v3/invites/{invite id}/claim
		int result = 0;
		
		if (inv == null || inv.inviteId == null || ticket == null) {
			return result;
		}
		
		List nvps = new ArrayList(1);
		nvps.add(new BasicNameValuePair("claim_token", ticket));

		String api = "/v3/invites/"+inv.inviteId+"/claim";
		
		HttpResponse response = executePost(api, nvps, null, true, null);
		if (response != null) {
			if (isSuccess(response)) {
				
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						inv.serverModifiedAt = jsonobj.getString("server_modified_at");
						inv.inviteName = jsonobj.getString("name");
						
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
				
				if (processed) result = 1;
		  	}
			else {
				result = 0;
				
				if (isNotFound(response)) {
		   			result = 9;
		   		}
				else if (isUnauthorized(response)) {
					result = 2;
				}
				else if (isServerError(response)) {
					result = 11;
				}
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * GETs recent activities and appends them to the caller's list after the filter below. It
	 * sorts the whole list with RecentActivityTimeComparator and puts any upgrade notice first.
	 * activities must be non-null, since ensureCapacity is called on it. id, type, activity_at,
	 * action and read are required for each entry; a missing one throws and leaves result 5.
	 */
	public int getRecentActivities(ArrayList activities) {
		//GET /v3/activities
		
		int result = 0;
		
		List nvps = new ArrayList();
		
		HttpResponse response = executeGet("/v3/activities", nvps, true);
		
		if (response != null) {
			if (isSuccess(response)) {
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						jsonobj.getInt("count");
						
						JSONArray jsonActivities = jsonobj.getJSONArray("activities");
						
						activities.ensureCapacity(jsonActivities.length());
						
						JSONObject jsonActivity = null;
						for (int i=0; i<jsonActivities.length(); ++i) {
							jsonActivity = jsonActivities.getJSONObject(i);
			
							RecentActivity rec = new RecentActivity();
							rec.apiId = jsonActivity.getString("id");
							rec.type = jsonActivity.getString("type");
							rec.activityAt = UserAccount.parseDate(jsonActivity.getString("activity_at"));
							rec.action = jsonActivity.getString("action");
							// read is taken as a string, trimmed and compared ignoring case, so
							// both a JSON true and the string " True " give true.
							rec.read = jsonActivity.getString("read").trim().equalsIgnoreCase("true");
							
							if (jsonActivity.has("stream_id")) {
								rec.streamApiId = jsonActivity.getString("stream_id");
							}
							
							if (jsonActivity.has("object_id")) {
								rec.objectId = jsonActivity.getString("object_id");
							}
							
							if (jsonActivity.has("invite_id")) {
								rec.inviteId = jsonActivity.getString("invite_id");
							}
							
							if (jsonActivity.has("gifted_streams")) {
								rec.giftedStreams = jsonActivity.getInt("gifted_streams");
							}
							
							if (!RecentActivityLoader.isDisplayable(rec)) {
								activities.add(rec);
							}
						}
						
						// The sort also covers entries that were already in the list before this
						// call, because the list is appended to, not cleared.
						Collections.sort(activities, new RecentActivityTimeComparator(this));
						
						// The upgrade entry is inserted after sorting, at index 0, so it comes
						// first whatever its timestamp.
						RecentActivity upgrade = getUpgradeActivity(jsonobj);
						if (upgrade != null) {
							activities.add(0, upgrade);
						}
						
						result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + "/v3/activities", e);
				}
			}
			else {
				result = 0;
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) { result = 9; }
			}
						
			releaseResponse(response);
		}
		
		return result;
	}
	
	
	/**
	 * Returns an unread upgrade activity when app_versions names a newer android build from the
	 * google store than the installed one; otherwise null. Only the first matching entry counts.
	 * Example: version_code 42 against an installed versionCode of 40 yields apiId
	 * upgrade_api_id_42; a version_code of 40 or lower yields null. A matching entry without
	 * version_code throws JSONException to the caller.
	 */
	private RecentActivity getUpgradeActivity(JSONObject jsonobj) throws JSONException {
		int highestVersion = -1;
		if (jsonobj.has("app_versions")) {
			JSONArray versions = JsonUtils.getArrayByKey(jsonobj, "app_versions");
			for (int c = 0; c < versions.length(); c++) {
				JSONObject obj = JsonUtils.getObjectAt(versions, c);
				if (obj != null && obj.has("platform") && obj.getString("platform").equals("android") &&
						obj.has("store") && obj.getString("store").equals("google")) {
					highestVersion = obj.getInt("version_code");
					break;
				}
			}
		}
		
		//if there is a newer version in the Play Store
		boolean hasUpgrade = false;
		try {
			// With no match, highestVersion stays -1 and never counts as newer; a failed package
			// lookup is logged and also yields no upgrade.
			if (highestVersion > -1 && highestVersion > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
				hasUpgrade = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(context.getString(R.string.app_name), "failed to retrieve package info");
		}
		
		if (hasUpgrade) {
			RecentActivity rec = new RecentActivity();
			rec.type = "upgrade";
			rec.action = "added";
			rec.activityAt = System.currentTimeMillis();
			rec.apiId = "upgrade_api_id_" + highestVersion;
			rec.read = false; //considered unread;
			return rec;
		}
		return null;
	}
	
	
	/**
	 * POSTs read=1 with one activity parameter per id; an empty list still sends a request
	 * carrying only read=1. Any HTTP success gives 1 without reading the body. Rate limiting maps
	 * to 18. A null list or no response gives 0.
	 */
	public int markActivitiesRead(List activityIds) {
		// POST /v3/activities/read
		
		int result = 0;
		
		if (activityIds == null) {
			return result;
		}
		
		List nvps = new ArrayList();
		//tell server to mark as read
		nvps.add(new BasicNameValuePair("read", "1"));
		
		Iterator i = activityIds.iterator();
		while (i.hasNext()) { 
			nvps.add(new BasicNameValuePair("activity", (String)i.next()));
		}
		
		String api = "/v3/activities/read";
		HttpResponse response = executePost(api, nvps, null, true, null); 
		
		if (response != null) {			
			if (isSuccess(response)) {
				result = 1;
		  	}
			else {
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
				else if (isNotFound(response)) result = 9;
				else if (isRateLimited(response)) result = 18;
			}
			
			releaseResponse(response);
		}
		
		return result;
	}	
	

	/**
	 * Fetches a login ticket without the auth token and appends it to the cleared buffer, so the
	 * buffer is empty after any failure. Payment required, locked and gone map to 14, 15 and 16,
	 * and server error to 11. First step of the password sign-in chain in getAccountInfo.
	 */
	public int getLoginTicket(StringBuffer ticket) {

		int result = 0;
		
		if (ticket == null) {
			return result;
		}
		
		//reusing passed buffer
		ticket.setLength(0);

		String api = "/login/api/bouncer";

		HttpResponse response = executeGet(api, null, false);
		if (response != null) {

			if (isSuccess(response)) {
				//decode json result

				boolean processed = false;
				result = 5;

				try {
					JSONObject jsonobj = parseJsonResult(response);

					if (jsonobj != null) {
						ticket.append(jsonobj.getString("ticket"));
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + api, e);
				}

				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isPaymentRequired(response)) {
					result = 14;
				}
				else if (isLocked(response)) {
					result = 15;
				}
				else if (isGone(response)) {
					result = 16;
				}
				else if (isServerError(response)) {
					result = 11;
				}
			}		

			releaseResponse(response);
		}

		return result;
	}
	

	/**
	 * POSTs email, password, client id and ticket without the auth token, and appends the returned
	 * auth_code to the cleared buffer. native1 picks /login/api/create, otherwise
	 * /login/api/catch. An empty email, password, client id or ticket returns 0 with no request;
	 * the username is optional. Forbidden maps to 8, unauthorized to 2, already exists to 17 and
	 * server error to 11.
	 */
	public int registerAccount(String email, String password, String userName, 
			String clientId, String ticket, boolean native1, StringBuffer authCode) {
		// POST /login/api/create
		
		int result = 0;
	
		if (email == null || email.length() < 1 ||
			password == null || password.length() < 1 ||
			clientId == null || clientId.length() < 1 ||
			ticket == null || ticket.length() < 1) 
		{
			return result;
		}
		
		if (authCode == null) return result;
		
		//reusing passed buffer
		authCode.setLength(0);
	
		List nvps = new ArrayList();
		
		nvps.add(new BasicNameValuePair("email", email));
		nvps.add(new BasicNameValuePair("password", password));
		
		if (userName != null && userName.length() > 0) {
			nvps.add(new BasicNameValuePair("username", userName));
		}
		
		nvps.add(new BasicNameValuePair("client_id", clientId));
		nvps.add(new BasicNameValuePair("ticket", ticket));
		
		String api;
		if (native1) api = "/login/api/create";
		else api = "/login/api/catch";
		
		HttpResponse response = executePost(api, nvps, null, false, null); 
		
		if (response != null) {
				
			if (isSuccess(response)) {
				//decode json result
				
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						authCode.append(jsonobj.getString("auth_code"));
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
							
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isForbidden(response)) {
					result = 8;
				}
				else if (isUnauthorized(response)) {
					result = 2;
				}
				else if (isAlreadyExists(response)) {
					result = 17;
				}
				else if (isServerError(response)) {
					result = 11;
				}
			}		
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;		
	}

	
	/**
	 * Exchanges an auth code for an access token with an authorization_code grant and appends the
	 * token to the cleared sessionCode buffer. The body is parsed here rather than through
	 * parseJsonResult, so access_token is read from the top level with no status/result envelope.
	 * Read errors are caught here as well and leave 5.
	 */
	public int fetchAccessToken(String authCode, String clientId, String clientSecret, StringBuffer sessionCode) {
		// POST /login/api/access_token
		
		int result = 0;
		
		if (authCode == null || authCode.length() < 1 ||
			clientId == null || clientId.length() < 1 ||
			clientSecret == null || clientSecret.length() < 1) {
			return 0;
		}
		
		if (sessionCode == null) return result;
		
		//reusing passed buffer
		sessionCode.setLength(0);
		
		List nvps = new ArrayList();
		
		nvps.add(new BasicNameValuePair("code", authCode));
		nvps.add(new BasicNameValuePair("client_id", clientId));
		nvps.add(new BasicNameValuePair("client_secret", clientSecret));
		nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
		nvps.add(new BasicNameValuePair("redirect_uri", "example://"));
		
		
		String api = "/login/api/access_token";
		
		HttpResponse response = executePost(api, nvps, null, false, null); 
		
		if (response != null) {						
			if (isSuccess(response)) {	
				//decode JSON result
				
				boolean processed = false;
				result = 5;
				
				String content = null;
				try {
					content = readStream(response.getEntity().getContent());
					JSONObject jsonobj = new JSONObject(content);
					
					if (jsonobj != null) {
						sessionCode.append(jsonobj.getString("access_token"));
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
				catch (IOException e) {
					logError("caught an IOException processing response from POST " + api, e);
				}
				
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isForbidden(response)) { result = 8; }
				else if (isUnauthorized(response)) { result = 2; }
				else if (isServerError(response)) { result = 11; }
			}		
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		
		return result;
	}

	
	/**
	 * Sends a Facebook token without the auth header and fills user from the reply. Success is
	 * judged by isLoginOk, not isSuccess. id, user_name and bearer_token are copied when present.
	 * Only forbidden (8) and server error (11) are mapped.
	 */
	public int loginWithFacebook(String fbAccessToken, UserAccount user) {
		// POST /v3/auth/facebook
		
		int result = 0;
		
		if (fbAccessToken == null || fbAccessToken.length() == 0 || user == null) {
			return result;
		}
	
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("facebook_token", fbAccessToken));
		
		String api = "/v3/auth/facebook";
			
		HttpResponse response = executePost(api, nvps, null, false, null);
		if (response != null) {
			if (isLoginOk(response)) {
				//decode json result
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						if (jsonobj.has("id")) {
							user.userId = jsonobj.getLong("id");
						}
						
						if (jsonobj.has("user_name")) {
							user.username = jsonobj.getString("user_name");
						}
						
						if (jsonobj.has("bearer_token")) {
							user.accessToken = jsonobj.getString("bearer_token");
						}
						
						// Result becomes 1 only if user.accessToken is non-empty after copying; a
						// token already on user before the call also passes this check.
						if (user.accessToken != null && user.accessToken.length() > 0) {
							processed = true;
						}
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
					
				if (processed) {
					result = 1;
				}	
			}
			else {
				if (isForbidden(response)) result = 8;	
				else if (isServerError(response)) result = 11;
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}

	
	/**
	 * Same flow as loginWithFacebook, with a google_token parameter and the /v3/auth/google path.
	 */
	public int loginWithGoogle(String googleToken, UserAccount user) {
		//POST /v3/auth/google
		
		int result = 0;
		
		if (googleToken == null || googleToken.length() == 0 || user == null) {
			return 0;
		}
	
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("google_token", googleToken));
		
		String api = "/v3/auth/google";
			
		HttpResponse response = executePost(api, nvps, null, false, null);
		if (response != null) {
			if (isLoginOk(response)) {
				//decode json result
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						if (jsonobj.has("id")) {
							user.userId = jsonobj.getLong("id");
						}
						
						if (jsonobj.has("user_name")) {
							user.username = jsonobj.getString("user_name");
						}
						
						if (jsonobj.has("bearer_token")) {
							user.accessToken = jsonobj.getString("bearer_token");
						}
						
						if (user.accessToken != null && user.accessToken.length() > 0) {
							processed = true;
						}
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
					
				if (processed) {
					result = 1;
				}	
			}
			else {
				if (isForbidden(response)) result = 8;	
				else if (isServerError(response)) result = 11;
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	

	/**
	 * Registers a GCM registration id as device type gcm and appends the returned id to deviceId.
	 * Unlike the buffers in the sign-in calls, deviceId is not cleared first. Not found maps to 9,
	 * forbidden to 8 and server error to 11.
	 */
	public int registerDevice(String gcmRegId, StringBuffer deviceId) {
		//POST /v3/devices
		
		int result = 0;
		
		if (gcmRegId == null || gcmRegId.length() == 0 || deviceId == null) {
			return result;
		}

		List nvps = new ArrayList(2);
		nvps.add(new BasicNameValuePair("type", "gcm"));
		nvps.add(new BasicNameValuePair("gcm_id", gcmRegId));
		
		String api = "/v3/devices";
			
		HttpResponse response = executePost(api, nvps, null, true, null);
		if (response != null) {
			if (isSuccess(response)) {
				//decode json result
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {						
						deviceId.append(jsonobj.getString("id"));
						processed = true;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from POST " + api, e);
				}
					
				if (processed) {
					result = 1;
				}	
			}
			else {
				if (isNotFound(response)) result = 9;
				else if (isForbidden(response)) result = 8;	
				else if (isServerError(response)) result = 11;
			}
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * DELETEs the device record. Not found also counts as 1, so unregistering an id the server no
	 * longer has still reports success. Server error gives 11, and anything else or no response
	 * gives 0.
	 */
	public int unregisterDevice(String deviceId) {
		//DELETE /v3/devices/{device id}
		
		int result = 0;
		
		if (deviceId == null || deviceId.length() == 0) return result;
		
		String api = "/v3/devices/" + deviceId;
		
		HttpResponse response = executeDelete(api, null, true);
		if (response != null) {
			if (isSuccess(response) || isNotFound(response)) {
				result = 1;
			}
			else if (isServerError(response)) {
				result = 11;
			}
			
			releaseResponse(response);
		}
		
		return result;
	}
	
	
	/**
	 * PUTs three values from the purchase object as orderId, signedData and signature; purchase
	 * must be non-null. Forbidden is tested first and gives 8. Success, created or a retryable
	 * reply gives 1. A retryable reply that is also unauthorized, already-exists or not-found
	 * falls through instead: unauthorized then gives 2, and the others give 0.
	 */
	public int verifyGooglePurchase(com.a.c.a.p purchase) {
		//PUT /private/purchase/google
		int result = 0;
		
		List nvps = new ArrayList();
		
    	nvps.add(new BasicNameValuePair("orderId", purchase.b()));
    	nvps.add(new BasicNameValuePair("signedData", purchase.i()));
    	nvps.add(new BasicNameValuePair("signature", purchase.j()));
		
		HttpResponse response = executePut("/private/purchase/google", nvps, true);
		
		if (response != null) {
			if (isForbidden(response)) result = 8;
			else if (isSuccess(response) || isCreated(response) || 
					(isPurchaseRetryable(response) && !isUnauthorized(response) && !isAlreadyExists(response) && !isNotFound(response))) {	
				result = 1;
			}
			else if (isServerError(response)) {
				result = 11;
			}
			else if (isUnauthorized(response)) {
				result = 2;
			}
			
			releaseResponse(response);
		}
		
		return result;
	}
	
	
	/**
	 * Reads can_purchase_spaces as a string and parses it as an int into spaceCount, which must be
	 * non-null. Example: "3" stores 3, while "abc" throws NumberFormatException, which is logged
	 * and leaves 5. Forbidden gives 8, server error 11 and unauthorized 2.
	 */
	public int fetchPurchaseQuota(SpaceCount spaceCount) {
		//GET /private/purchase/can_purchase
		int result = 0;
		
		HttpResponse response = executeGet("/private/purchase/can_purchase", null, true);
		
		if (response != null) {						
			if (isSuccess(response)) {	
				//decode JSON result
				
				boolean processed = false;
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						spaceCount.spacesCount = Integer.parseInt(jsonobj.getString("can_purchase_spaces"));
						processed = true;
					}
				}
				catch (NumberFormatException e) {
					logError("caught a NumberFormatException processing response from GET " + "/private/purchase/can_purchase", e);
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + "/private/purchase/can_purchase", e);
				}
				
				if (processed) result = 1;
			}
			else {
				result = 0;
				if (isForbidden(response)) { result = 8; }
				else if (isServerError(response)) { result = 11; }
				else if (isUnauthorized(response)) { result = 2; }
			}		
			
			releaseResponse(response);
		}
		else {
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * With an email and a password, signs in first (login ticket, password login, access token)
	 * and fetches the account info with the new token; otherwise uses the token already set.
	 * A wrong password gives 2.
	 */
	@Override
	public int getAccountInfo(String email, String password, UserAccount account) {
		// A null account returns 0 before any request.
		if (account == null) return 0;
		
		if (email != null && password != null) {
			StringBuffer ticket = new StringBuffer();
			// Each step returns its own code as soon as it is not 1, so a caller can get, for
			// example, 14 from the ticket step or 17 from registration.
			int result = getLoginTicket(ticket);
			if (result != 1) return result;
			
			StringBuffer authCode = new StringBuffer();
			// native1 false selects the /login/api/catch path, and no username is sent.
			result = registerAccount(email, password, null, "YOUR_CLIENT_ID", ticket.toString(), false, authCode);
			if (result != 1) return result;
			
			StringBuffer token = new StringBuffer();
			result = fetchAccessToken(authCode.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
			if (result != 1) return result;
			
			// The token is set before super.getAccountInfo so that call runs with it; with a null
			// email or password this block is skipped and the token already set is used.
			setAccessToken(token.toString());
		}
		
		return super.getAccountInfo(email, password, account);
	}
	
	
	/**
	 * GETs the server's notifications for this user and stores them (CatchNotification). The
	 * access token is sent only when signed in; the account level goes along as a parameter.
	 */
	public int checkNotifications(boolean signedIn, int accountLevel) {
		//GET /v3/notifications
		int result = 0;
		
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("account_level", Integer.toString(accountLevel)));
		
		String api = "/v3/notifications";
		HttpResponse response = executeGet(api, nvps, signedIn);
		
		if (response != null) {
			if (isSuccess(response)) {
				result = 5;
				
				try {
					JSONObject jsonobj = parseJsonResult(response);
					
					if (jsonobj != null) {
						// 1 is set only after storeNotifications returns, so a missing
						// notifications array throws and leaves 5.
						CatchNotification.storeNotifications(context, jsonobj.getJSONArray("notifications"));
						result = 1;
					}
				}
				catch (JSONException e) {
					logError("caught a JSONException processing response from GET " + api, e);
				}
			}
			else {
				if (isUnauthorized(response)) result = 2;
				else if (isServerError(response)) result = 11;
			}
			
			releaseResponse(response);
		}
		
		return result;
	}
	
	
	/**
	 * Builds a PUT to baseUrl plus api, with a UTF-8 form-encoded body when nvps is non-empty. It
	 * sends the request through the authenticated or plain client depending on auth. Returns the
	 * response, or null after logging an encoding or transport failure; callers release a non-null
	 * response.
	 */
	private HttpResponse executePut(String api, List nvps, boolean auth) {
		HttpResponse response = null;
		
		HttpPut req = new HttpPut(baseUrl + api);
		
		// A null or empty list leaves the PUT without a body.
		if (nvps != null && !nvps.isEmpty()) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
				req.setEntity(entity);
			}
			catch (UnsupportedEncodingException e) {
				logError("caught UnsupportedEncodingException performing PUT " + req.getURI(), e);
				return response;
			}
		}
		
		try {
			if (auth) response = getAuthenticatedClient().execute(req);
			else response = getClient().execute(req);
		}
		catch (ClientProtocolException e) {
			logError("caught ClientProtocolException performing PUT " + req.getURI(), e);
			return response;
		}
		catch (IOException e) {
			logError("caught IOException performing PUT " + req.getURI(), e);
			return response;
		}
		
		// Debug logging reads the status line; every failure path has already returned null above,
		// so response is set here.
		if (debugLogging) {
			logDebug("PUT " + req.getURI() + " returned " + response.getStatusLine().getStatusCode() + 
					" " + response.getStatusLine().getReasonPhrase());
		}
		
		return response;
	}

	
	/**
	 * Parameters are form-encoded into the query string, since no body is attached. Example: pairs
	 * (a, 1) and (b, x y) give api?a=1&b=x+y. Otherwise it behaves like executePut, returning null
	 * on transport failure.
	 */
	private HttpResponse executeDelete(String api, List nvps, boolean auth) {
		HttpResponse response = null;
		
		HttpDelete req = null;
				
		if (nvps != null && !nvps.isEmpty()) {
			req = new HttpDelete(baseUrl + api + "?" + URLEncodedUtils.format(nvps, "UTF-8"));
		}
		else {
			req = new HttpDelete(baseUrl + api);
		}
		
		try {
			if (auth) response = getAuthenticatedClient().execute(req);
			else response = getClient().execute(req);
		}
		catch (ClientProtocolException e) {
			logError("caught ClientProtocolException performing DELETE " + req.getURI(), e);
			return response;
		}
		catch (IOException e) {
			logError("caught IOException performing DELETE " + req.getURI(), e);
			return response;
		}
		
		if (debugLogging) {
			logDebug("DELETE " + req.getURI() + " returned " + response.getStatusLine().getStatusCode() + 
					" " + response.getStatusLine().getReasonPhrase());
		}
		
		return response;
	}	
	
	
	/**
	 * True only for HTTP 409; the update, delete and sync calls map it to 13.
	 */
	private boolean isConflict(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		
		if (statusCode == 409) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Reads the whole body and returns its result object only when the top-level status is ok; any
	 * other status gives null, which callers leave as 5. A missing status or result key, or a body
	 * that is not JSON, throws JSONException to the caller; a read failure is logged and gives
	 * null. Example: {"status":"ok","result":{"id":"7"}} returns {"id":"7"}.
	 */
	private JSONObject parseJsonResult(HttpResponse response) throws JSONException {
		JSONObject jsonobj = null;
		
		try {
			String content = readStream(response.getEntity().getContent());
			jsonobj = new JSONObject(content);
			
			if (!isStatusOk(jsonobj)) {
				jsonobj = null;
			}
			else {
				jsonobj = jsonobj.getJSONObject("result");
			}
		}
		catch (IOException e) {
			logError("caught an IOException getting json result", e);
		}
		
		return jsonobj;
	}
	
	
	/**
	 * getString throws when status is absent, so a missing key surfaces as JSONException rather
	 * than false; only the exact lowercase ok counts.
	 */
	private boolean isStatusOk(JSONObject jsonobj) throws JSONException {
		String status = jsonobj.getString("status");
		
		if (status == null || (!status.equals("ok"))) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Same envelope check as parseJsonResult, but read and JSON errors become false instead of
	 * propagating; used by calls that need no result data.
	 */
	private boolean isOkResponse(HttpResponse response) {
		boolean result = false;
		
		try {
			String content = readStream(response.getEntity().getContent());
			JSONObject jsonobj = new JSONObject(content);
			if (isStatusOk(jsonobj)) {
				result = true;
			}
		}
		catch (IOException e) {
			logError("caught an IOException getting json status", e);
		}
		catch (JSONException e) {
			logError("caught an JSONException getting json status", e);
		}

		return result;
	}
}
