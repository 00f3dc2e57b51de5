/*
 * Holds one invite record as plain public fields. InviteSyncTask collects these through
 * LorreBexApiClient.getInvites and reads type, email, streamApiId, claimed, serverDeletedAt and
 * giftedStreams to choose which invites to log. toString joins all eleven fields into one text for
 * debugging.
 */
package com.lorrebex.api;

public class Invite {
    public int giftedStreams = 0;
    public int giftStreams = 0;
    public String streamApiId = null;
    /**
     * Kept as text; InviteSyncTask counts an unclaimed invite as live only when this is null or
     * "0".
     */
    public String serverDeletedAt = null;
    public String email = null;
    public String serverModifiedAt = null;
    public boolean claimed = false;
    public String type = null;
    public String text = null;
    public String inviteName = null;
    public String inviteId = null;

    @Override
    public String toString() {
        return "gifted_streams: " + giftedStreams +
                "gift_streams: " + giftStreams +
                "\nstreamApiId: \"" + streamApiId + "\"" +
                "\nserverDeletedAt: \"" + serverDeletedAt + "\"" +
                "\nemail: \"" + email + "\"" +
                "\nserverModifiedAt: \"" + serverModifiedAt + "\"" +
                "\nclaimed: " + claimed +
                "\ntype: \"" + type + "\"" +
                "\ntext: \"" + text + "\"" +
                "\nname: \"" + inviteName + "\"" +
                "\nid: \"" + inviteId + "\"";
    }
}
