/*
 * Represents one chat message, or a date divider row that carries only a time. The full
 * constructor takes raw string values and parses the sent date into a Date. It also turns the "1"
 * flags into booleans, falls back to text for a non-positive message type and fills in the image
 * URL for CP messages. The is predicates classify the message by comparing its system message type
 * or message type with the constants declared at the top. Read state, read count, local table id,
 * file size and the divider flag can be changed after construction through setters.
 */
package com.taltario.camp.qpay.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * Values of mSystemMessageType that mark a message as generated by the system; isSystemMessage
     * checks all seven.
     */
    public static final String SYSTEM_MESSAGE_TYPE_CALL_HELPER = "callhelper";
    public static final String SYSTEM_MESSAGE_TYPE_MEMBER_ADD = "addfriendmessage";
    public static final String SYSTEM_MESSAGE_TYPE_EDIT_GROUP = "editgroupname";
    public static final String SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE = "leavechat";
    public static final String SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE_MYSELF = "closed";
    public static final String SYSTEM_MESSAGE_TYPE_MESSAGE_DELETE = "purge";
    public static final String SYSTEM_MESSAGE_TYPE_CHATROOM_DELETE = "deleted";

    /**
     * Values for mMessageType; the constructor maps any value of 0 or below to MESSAGE_TYPE_TEXT.
     */
    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_IMAGE = 2;
    public static final int MESSAGE_TYPE_FILE = 3;
    public static final int MESSAGE_TYPE_CP = 4;
    public static final int MESSAGE_TYPE_AUDIO = 5;
    public static final int MESSAGE_TYPE_VIDEO = 6;
    /**
     * Values for mSendStatus, which the full constructor stores as passed in.
     */
    public static final String SENDSTATUS_SENDING = "sending";
    public final static String SENDSTATUS_FAILED = "failed";

    // Raw
    private String mMessage;
    private String mConversationId;
    private String mFromUser;
    private String mFromUserName;
    private String mSystemMessageType;
    private String mMessageId;
    private String mRoomType;
    private String mDescription;
    private String mGroupName;
    private boolean mCanChat;
    private boolean mIsRead;
    private int mMessageType = MESSAGE_TYPE_TEXT;
    private String mUrl;
    private String mImageUrl;
    private int mReadCount = 0;
    private int mFileSize;
    // Time
    private String mSentDate;
    /**
     * Parsed from mSentDate by the full constructor; for a date divider it is the only time field
     * set, and mSentDate stays null.
     */
    private Date mSentTime;
    // Local
    private String mSendStatus;
    private boolean mIsDateDivider = false;
    /**
     * Stays -1 until setLocalTableId is called.
     */
    private int mLocalTableId = -1;

    public ChatMessage(String conversationId, String fromUserName, String fromUser,
                       String sentDate, String message, String systemMessageType,
                       String groupName, String canChat, String isRead, String sendStatus, String messageId,
                       int messageType, String url, String imageUrl, String roomType, String description)
            throws ParseException {
        mSentDate = sentDate;
        // Throws ParseException when sentDate does not follow the pattern year-month-day, a
        // literal T, then hours, minutes, seconds and milliseconds; a null sentDate makes parse
        // throw NullPointerException. A new formatter is built on each call, so instances never
        // share one, and Locale.US fixes the symbols used for parsing.
        mSentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(sentDate);

        mMessage = message;
        mConversationId = conversationId;
        mFromUserName = fromUserName;
        mFromUser = fromUser;
        mSystemMessageType = systemMessageType;
        mGroupName = groupName;
        // Only the exact string "1" counts as true; "0", "true", empty and null all give false.
        // isRead is handled the same way.
        mCanChat = "1".equals(canChat);
        mIsRead = "1".equals(isRead);
        mSendStatus = sendStatus;
        mMessageId = messageId;
        // Example: a messageType of 0 or -1 becomes MESSAGE_TYPE_TEXT (1), while 5 is kept as
        // MESSAGE_TYPE_AUDIO.
        if (messageType <= 0)
            mMessageType = MESSAGE_TYPE_TEXT;
        else
            mMessageType = messageType;
        mUrl = url;
        mImageUrl = imageUrl;
        // For a CP message with no image URL, the message text itself is used as the image URL;
        // this check reads mMessageType after the fallback above, so it has to come after it.
        if ((MESSAGE_TYPE_CP == mMessageType) && ((imageUrl == null) || (imageUrl.length() == 0))) {
            mImageUrl = message;
        }
        mRoomType = roomType;
        mDescription = description;
    }

    public ChatMessage(JSONObject obj) throws JSONException, ParseException {
    }

    /**
     * Builds a date divider entry that carries only a time; message text, ids and other strings
     * stay null, and the type stays MESSAGE_TYPE_TEXT.
     */
    public ChatMessage(Date sentTime) {
        mSentTime = sentTime;
        mIsDateDivider = true;
    }

    /**
     * Joins a chat room id and a message number with an underscore; for example, "room" and 7 give
     * "room_7".
     */
    public static String getMessageIdString(String chatRoomId, int _chatRoomMessageId) {
        return chatRoomId + "_" + _chatRoomMessageId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getFromUser() {
        return mFromUser;
    }

    public String getFromUserName() {
        return mFromUserName;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSentDate() {
        return mSentDate;
    }

    public Date getSentTime() {
        return mSentTime;
    }

    public String getSystemMessageType() {
        return mSystemMessageType;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public boolean getCanChat() {
        return mCanChat;
    }

    public boolean getIsRead() {
        return mIsRead;
    }

    public void setIsRead(boolean isRead) {
        mIsRead = isRead;
    }

    public String getSendStatus() {
        return mSendStatus;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getRoomType() {
        return mRoomType;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setReadCount(int count) {
        mReadCount = count;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public boolean isSystemMessage() {
        // Calls equals on each constant rather than on the field, so a null mSystemMessageType
        // returns false instead of throwing.
        return SYSTEM_MESSAGE_TYPE_CALL_HELPER.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_MEMBER_ADD.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_EDIT_GROUP.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE_MYSELF.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_MESSAGE_DELETE.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_CHATROOM_DELETE.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_MemberAdd() {
        return SYSTEM_MESSAGE_TYPE_MEMBER_ADD.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_MemberLeave() {
        // Both "leavechat" and "closed" count as a member leaving.
        return SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE.equals(mSystemMessageType)
                || SYSTEM_MESSAGE_TYPE_MEMBER_LEAVE_MYSELF.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_EditGroup() {
        return SYSTEM_MESSAGE_TYPE_EDIT_GROUP.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_MessageDelete() {
        return SYSTEM_MESSAGE_TYPE_MESSAGE_DELETE.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_ChatRoomDelete() {
        return SYSTEM_MESSAGE_TYPE_CHATROOM_DELETE.equals(mSystemMessageType);
    }

    public boolean isSystemMessage_CallHelper() {
        return SYSTEM_MESSAGE_TYPE_CALL_HELPER.equals(mSystemMessageType);
    }

    public boolean isDateDivider() {
        return mIsDateDivider;
    }

    public boolean isImageMessage() {
        return MESSAGE_TYPE_IMAGE == mMessageType;
    }

    public boolean isAudioMessage() {
        return MESSAGE_TYPE_AUDIO == mMessageType;
    }

    public boolean isCPMessage() {
        return MESSAGE_TYPE_CP == mMessageType;
    }

    public void setIsDateDivider(boolean isDivider) {
        mIsDateDivider = isDivider;
    }

    public void setLocalTableId(int id) {
        mLocalTableId = id;
    }

    public int getLocalTableId() {
        return mLocalTableId;
    }

    public void setFileSize(int size) {
        mFileSize = size;
    }

    public int getFileSize() {
        return mFileSize;
    }
}
