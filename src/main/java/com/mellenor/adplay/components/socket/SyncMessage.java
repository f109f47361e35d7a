/*
 * Defines the single message object of a sync protocol. Static factories build it by setting a
 * type string and only the fields that type uses, and it is turned to and from JSON with fastjson.
 * toJson always writes msgId, type and masterTime, and drops every other field still at its unset
 * value: null, -1 or a non-positive number. fromJson reads them back, restoring -1 for a missing
 * programIndex or sequence and zero or null for the rest. Receivers sort a parsed message with the
 * is* checks, which compare only the type string. Replies reuse the msgId of the message they
 * answer, so a sender can pair them.
 */
package com.mellenor.adplay.components.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * Sync communication message protocol
 */
public class SyncMessage {

    // Message types
    public static final String TYPE_HEARTBEAT = "heartbeat";
    public static final String TYPE_SYNC = "sync";
    public static final String TYPE_PLAY_SCHEDULE = "play_schedule";
    public static final String TYPE_TIME_SYNC_REQ = "time_sync_req";
    public static final String TYPE_TIME_SYNC_RESP = "time_sync_resp";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_ACK = "ack";
    /**
     * Both this and ack pass isAck, so callers cannot tell them apart through that check.
     */
    public static final String TYPE_HEARTBEAT_ACK = "heartbeat_ack";

    // Sync actions
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_SEEK = "seek";

    // Status values
    public static final String STATUS_CONNECTED = "connected";
    public static final String STATUS_RESOURCE_READY = "resource_ready";
    public static final String STATUS_TIME_READY = "time_ready";
    public static final String STATUS_PLAYING = "playing";

    /**
     * Starts as the first eight hex digits of a random UUID; createAck, createHeartbeatAck and
     * createTimeSyncResponse replace it with the id of the message being answered.
     */
    private String msgId;
    private String type;
    private String action;
    /**
     * -1 means unset, and toJson writes it only at zero or above, so index 0 is still sent.
     */
    private int programIndex;
    /**
     * Set to the local clock at construction and always serialized.
     */
    private long masterTime;
    private long clientTime;
    /**
     * Carried through unchanged as an opaque string; no method here reads its contents.
     */
    private String payload;

    // Synchronized playlist scheduling
    private String sessionId;
    private String playlistVersion;
    /**
     * -1 means unset, as for programIndex; toJson writes it at zero or above.
     */
    private int sequence = -1;
    /**
     * Like durationMs and sentAt, written only when positive, so zero or a negative value is lost
     * and reads back as zero.
     */
    private long startAt;
    private long durationMs;
    private long sentAt;

    // 时间同步字段
    private long slaveSendAt;
    private long masterRecvAt;
    private long masterSendAt;
    /**
     * The only numeric field written when negative, because toJson tests it with != 0; no method
     * here computes it.
     */
    private long offsetMs;
    private long rttMs;

    /**
     * Set by createStatus, normally to one of the STATUS_ constants.
     */
    private String status;
    /**
     * No factory sets this; it arrives only through its setter or fromJson.
     */
    private String clientId;

    /**
     * Every factory and fromJson start from here, so each message gets a fresh id and timestamp
     * unless they are overwritten.
     */
    public SyncMessage() {
        this.msgId = UUID.randomUUID().toString().substring(0, 8);
        this.masterTime = System.currentTimeMillis();
        this.programIndex = -1;
        this.sequence = -1;
    }

    // --- Factory methods ---

    public static SyncMessage createHeartbeat() {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_HEARTBEAT);
        return msg;
    }

    /**
     * Echoing the original id lets the sender match the reply, and clientTime stamps when the
     * reply was made.
     */
    public static SyncMessage createHeartbeatAck(String originalMsgId) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_HEARTBEAT_ACK);
        msg.setMsgId(originalMsgId);
        msg.setClientTime(System.currentTimeMillis());
        return msg;
    }

    /**
     * An action such as ACTION_PLAY, ACTION_PAUSE, ACTION_NEXT or ACTION_SEEK plus a program
     * index; passing a negative index leaves programIndex out of the JSON.
     */
    public static SyncMessage createSyncCommand(String action, int programIndex) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_SYNC);
        msg.setAction(action);
        msg.setProgramIndex(programIndex);
        return msg;
    }

    /**
     * 标准同步播放指令：携带序号、起播绝对时间和时长
     */
    public static SyncMessage createPlaySchedule(int sequence, int programIndex,
                                                  long startAt, long durationMs) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_PLAY_SCHEDULE);
        // A play schedule also carries action "play", so its JSON includes that field.
        msg.setAction(ACTION_PLAY);
        msg.setSequence(sequence);
        msg.setProgramIndex(programIndex);
        msg.setStartAt(startAt);
        msg.setDurationMs(durationMs);
        return msg;
    }

    /**
     * The sender's own send time travels in the request so the response can return it unchanged.
     */
    public static SyncMessage createTimeSyncRequest(long slaveSendAt) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_TIME_SYNC_REQ);
        msg.setSlaveSendAt(slaveSendAt);
        return msg;
    }

    /**
     * req must be non-null because its getters are called; the reply copies its msgId and
     * slaveSendAt and adds both master times supplied by the caller.
     */
    public static SyncMessage createTimeSyncResponse(
            SyncMessage req, long masterReceiveAt, long masterSendAt) {
        SyncMessage resp = new SyncMessage();
        resp.setType(TYPE_TIME_SYNC_RESP);
        resp.setMsgId(req.getMsgId());
        resp.setSlaveSendAt(req.getSlaveSendAt());
        resp.setMasterRecvAt(masterReceiveAt);
        resp.setMasterSendAt(masterSendAt);
        return resp;
    }

    public static SyncMessage createStatus(String status) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_STATUS);
        msg.setStatus(status);
        return msg;
    }

    /**
     * Same shape as createHeartbeatAck, but with type ack.
     */
    public static SyncMessage createAck(String originalMsgId) {
        SyncMessage msg = new SyncMessage();
        msg.setType(TYPE_ACK);
        msg.setMsgId(originalMsgId);
        msg.setClientTime(System.currentTimeMillis());
        return msg;
    }

    // --- Serialization ---

    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("msgId", msgId);
        json.put("type", type);
        if (action != null) json.put("action", action);
        if (programIndex >= 0) json.put("programIndex", programIndex);
        if (sequence >= 0) json.put("sequence", sequence);
        json.put("masterTime", masterTime);
        // clientTime is written only when positive, so a plain heartbeat, which never sets it,
        // omits it.
        if (clientTime > 0) json.put("clientTime", clientTime);
        if (startAt > 0) json.put("startAt", startAt);
        if (durationMs > 0) json.put("durationMs", durationMs);
        if (sentAt > 0) json.put("sentAt", sentAt);
        if (slaveSendAt > 0) json.put("slaveSendAt", slaveSendAt);
        if (masterRecvAt > 0) json.put("masterRecvAt", masterRecvAt);
        if (masterSendAt > 0) json.put("masterSendAt", masterSendAt);
        if (offsetMs != 0) json.put("offsetMs", offsetMs);
        if (rttMs > 0) json.put("rttMs", rttMs);
        if (sessionId != null) json.put("sessionId", sessionId);
        if (playlistVersion != null) json.put("playlistVersion", playlistVersion);
        if (status != null) json.put("status", status);
        if (clientId != null) json.put("clientId", clientId);
        if (payload != null) json.put("payload", payload);
        return json.toJSONString();
    }

    /**
     * Any exception while parsing or reading fields makes this return null, so callers must check
     * the result before use.
     */
    public static SyncMessage fromJson(String jsonStr) {
        try {
            JSONObject json = JSON.parseObject(jsonStr);
            SyncMessage msg = new SyncMessage();
            // Overwritten even when absent, which leaves null in place of the random id from the
            // constructor.
            msg.setMsgId(json.getString("msgId"));
            msg.setType(json.getString("type"));
            msg.setAction(json.getString("action"));
            // containsKey keeps -1 for an omitted programIndex, as toJson drops it while unset.
            msg.setProgramIndex(json.containsKey("programIndex") ? json.getIntValue("programIndex") : -1);
            // fastjson's getLongValue gives 0 for a missing key, so a message without masterTime
            // reads as 0 and not as the local clock.
            msg.setMasterTime(json.getLongValue("masterTime"));
            msg.setClientTime(json.getLongValue("clientTime"));
            msg.setPayload(json.getString("payload"));
            msg.setSessionId(json.getString("sessionId"));
            msg.setPlaylistVersion(json.getString("playlistVersion"));
            msg.setSequence(json.containsKey("sequence") ? json.getIntValue("sequence") : -1);
            msg.setStartAt(json.getLongValue("startAt"));
            msg.setDurationMs(json.getLongValue("durationMs"));
            msg.setSentAt(json.getLongValue("sentAt"));
            msg.setSlaveSendAt(json.getLongValue("slaveSendAt"));
            msg.setMasterRecvAt(json.getLongValue("masterRecvAt"));
            msg.setMasterSendAt(json.getLongValue("masterSendAt"));
            msg.setOffsetMs(json.getLongValue("offsetMs"));
            msg.setRttMs(json.getLongValue("rttMs"));
            msg.setStatus(json.getString("status"));
            msg.setClientId(json.getString("clientId"));
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    // --- Type checks ---

    public boolean isHeartbeat() { return TYPE_HEARTBEAT.equals(type); }
    public boolean isSyncCommand() { return TYPE_SYNC.equals(type); }
    public boolean isPlaySchedule() { return TYPE_PLAY_SCHEDULE.equals(type); }
    public boolean isTimeSyncRequest() { return TYPE_TIME_SYNC_REQ.equals(type); }
    public boolean isTimeSyncResponse() { return TYPE_TIME_SYNC_RESP.equals(type); }
    public boolean isStatus() { return TYPE_STATUS.equals(type); }
    /**
     * Matches both ack and heartbeat_ack; there is no separate check for heartbeat acks.
     */
    public boolean isAck() { return TYPE_ACK.equals(type) || TYPE_HEARTBEAT_ACK.equals(type); }

    // --- Getters & Setters ---

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public int getProgramIndex() { return programIndex; }
    public void setProgramIndex(int programIndex) { this.programIndex = programIndex; }
    public long getMasterTime() { return masterTime; }
    public void setMasterTime(long masterTime) { this.masterTime = masterTime; }
    public long getClientTime() { return clientTime; }
    public void setClientTime(long clientTime) { this.clientTime = clientTime; }
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getPlaylistVersion() { return playlistVersion; }
    public void setPlaylistVersion(String playlistVersion) { this.playlistVersion = playlistVersion; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public long getStartAt() { return startAt; }
    public void setStartAt(long startAt) { this.startAt = startAt; }
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
    public long getSentAt() { return sentAt; }
    public void setSentAt(long sentAt) { this.sentAt = sentAt; }
    public long getSlaveSendAt() { return slaveSendAt; }
    public void setSlaveSendAt(long slaveSendAt) { this.slaveSendAt = slaveSendAt; }
    public long getMasterRecvAt() { return masterRecvAt; }
    public void setMasterRecvAt(long masterRecvAt) { this.masterRecvAt = masterRecvAt; }
    public long getMasterSendAt() { return masterSendAt; }
    public void setMasterSendAt(long masterSendAt) { this.masterSendAt = masterSendAt; }
    public long getOffsetMs() { return offsetMs; }
    public void setOffsetMs(long offsetMs) { this.offsetMs = offsetMs; }
    public long getRttMs() { return rttMs; }
    public void setRttMs(long rttMs) { this.rttMs = rttMs; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    @Override
    public String toString() {
        // Shows only identity and scheduling fields; the time-sync, status and client fields are
        // left out.
        return "SyncMessage{msgId='" + msgId + "', type='" + type +
                "', action='" + action + "', programIndex=" + programIndex +
                ", sequence=" + sequence + ", startAt=" + startAt +
                ", masterTime=" + masterTime + "}";
    }
}
