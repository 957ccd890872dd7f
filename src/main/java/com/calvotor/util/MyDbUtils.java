package com.calvotor.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ConversationModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.watch.AddFriendsActivity;
import com.calvotor.watch.ChatActivity;
import com.calvotor.watch.CheckCaptureActivity;
import com.calvotor.watch.PhoneChargeActivity;
import com.calvotor.watch.SWApplication;
import com.calvotor.watch.SystemFriendListActivity;
import com.calvotor.watch.SystemMsgListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Wraps one xUtils DbManager per user tag. Almost every method catches exceptions and returns
 * false, an empty list or a default model instead of throwing.
 */
public class MyDbUtils {
    public final String TAG = MyDbUtils.class.getSimpleName();
    /**
     * Raising this value makes xUtils call onUpgrade below for database files created with a lower
     * version.
     */
    public final int DB_VERSION = 3;//此处修改数据库版本id

    public final String POSTFIX_NAME = ".db";
    public final String DEFAULT_DB_NAME = "default";

    private DbManager mDbManager;
    private String mUsername = "";

    public MyDbUtils(Context context, String tagName) {

        openDb(context, tagName);
    }


    /**
     * Table and column text are joined into raw SQL, and newKey may carry a type. It returns false
     * if the statement fails, for example when the column already exists.
     */
    private boolean addKey(DbManager dbManager, String tableName, String newKey) {
        try {
            String sql = "ALTER TABLE " + tableName
                    + " ADD COLUMN " + newKey;
            dbManager.execNonQuery(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the unread count only when a matching screen is showing this conversation, matched
     * either by message type or by group equal to the chat adapter id. CAPTURE and SMS
     * conversations are cleared only when their owner is the device currently selected in
     * SWApplication. The same object is mutated and returned.
     */
    private ConversationModel calculateUnread(boolean isChat, ConversationModel conv, int type, String msgGroup, String msgAdapterId) {
        if (isChat && (conv.getMessageType() == type || msgGroup.equals(msgAdapterId))) {
            int messageType = conv.getMessageType();
            if (messageType == Constant.MessageType.CAPTURE.getCode() || messageType == Constant.MessageType.SMS.getCode()) {
                if (conv.getOwnerId().equals(SWApplication.getInstance().getDeviceModel().deviceId)) {
                    conv.setUnRead(0);
                }
            } else {
                conv.setUnRead(0);
            }
        }
        return conv;
    }

    public void addConversation(ConversationModel conversation) {
        try {
            mDbManager.save(conversation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean clearContacts(String deviceId) {
        try {
            mDbManager.delete(ContactsModel.class, WhereBuilder.b("deviceId", "=", deviceId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean clearConversation(String roomId) {
        try {
            mDbManager.delete(ConversationModel.class, WhereBuilder.b("ownerId", "=", roomId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts on the application-wide instance from SWApplication, not necessarily this one. Each
     * step swallows its own failure, so later steps still run. Messages and conversations are
     * matched by ownerId equal to deviceId.
     */
    public void clearDeviceData(String deviceId) {
        MyDbUtils myDbUtils = SWApplication.getMyDbUtils();
        myDbUtils.clearContacts(deviceId);
        myDbUtils.deleteDeviceModel(deviceId);
        myDbUtils.clearMessage(deviceId);
        myDbUtils.clearConversation(deviceId);
    }

    public boolean clearMessage(String ownerId) {
        try {
            mDbManager.delete(AllMessageModel.class, WhereBuilder.b("ownerId", "=", ownerId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * LIKE without % or _ in msgGroup acts as equality, case-insensitive for ASCII in SQLite. Any
     * % or _ in the group acts as a wildcard.
     */
    public boolean clearMessageWithGroup(String ownerId, String msgGroup) {
        try {
            mDbManager.delete(AllMessageModel.class, WhereBuilder.b("ownerId", "=", ownerId)
                    .and("group", "like", msgGroup));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean clearMessageWithReceiveId(String ownerId, String msgGroup, String receiveId) {
        try {
            mDbManager.delete(AllMessageModel.class, WhereBuilder.b("ownerId", "=", ownerId)
                    .and("group", "like", msgGroup).and("receiveId", "=", receiveId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The nested WhereBuilder keeps the OR grouped, so rows of this type are removed when they are
     * owned by ownerId or have an empty ownerId.
     */
    public boolean clearMessageWithType(String ownerId, int type) {
        try {
            mDbManager.delete(AllMessageModel.class, WhereBuilder.b("messageType", "=", type)
                    .and(WhereBuilder.b("ownerId", "=", ownerId).or("ownerId", "=", "")));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteDeviceModel(String deviceId) {
        try {
            mDbManager.delete(DeviceModel.class, WhereBuilder.b("deviceId", "=", deviceId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void deleteEntity(Object entity) {
        try {
            mDbManager.delete(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are swallowed without printing and return false.
     */
    public boolean deleteOneContacts(String deviceId, String contactsId) {
        try {
            mDbManager.delete(ContactsModel.class, WhereBuilder.b("deviceId", "=", deviceId)
                    .and("contacts_id", "=", contactsId));
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Pages messages by row id. orderBy's second argument is "descending". With id -1, it returns
     * the newest count rows, newest first. With more, it returns up to count rows older than id,
     * newest first. Otherwise it returns rows newer than id, oldest first, and a count of -1 means
     * no limit. Example with ids 1..50 and count 20: id -1 gives 50..31, then more with id 31
     * gives 30..11. Newer with id 40 and count 5 gives 41..45.
     */
    public List<AllMessageModel> getAllMessage(String ownerId, String msgGroup, int id, boolean more, int count, boolean listSort) {
        List<AllMessageModel> messageList = null;
        try {
            if (id == -1) {
                messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId).and("group", "like", msgGroup).orderBy("id", true).limit(count).findAll();
            } else {
                if (more) {//获取更多历史消息
                    messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                            .and("id", "<", id).and("group", "like", msgGroup)
                            .orderBy("id", true).limit(count).findAll();
                } else {//获取最新消息
                    if (count == -1) {//获取最新的全部消息
                        messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                                .and("id", ">", id).and("group", "like", msgGroup)
                                .orderBy("id", false).findAll();
                    } else {//获取最新count条消息
                        messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                                .and("id", ">", id).and("group", "like", msgGroup)
                                .orderBy("id", false).limit(count).findAll();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No rows or a swallowed error both yield an empty list, so callers never receive null.
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        // Sorting uses AllMessageModel's own ordering, which may differ from the id order of the
        // query.
        if (listSort)
            Collections.sort(messageList);
        return messageList;
    }

    /**
     * Same paging rules as getAllMessage, further restricted to one receiveId.
     */
    public List<AllMessageModel> getAllMessageWithRecId(String ownerId, String msgGroup, String receiveId, int id, boolean more, int count, boolean listSort) {
        List<AllMessageModel> messageList = null;
        try {
            if (id == -1) {
                messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId).and("group", "like", msgGroup)
                        .and("receiveId", "=", receiveId).orderBy("id", true).limit(count).findAll();
            } else {
                if (more) {//获取更多历史消息
                    messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                            .and("id", "<", id).and("group", "like", msgGroup).and("receiveId", "=", receiveId)
                            .orderBy("id", true).limit(count).findAll();
                } else {//获取最新消息
                    if (count == -1) {//获取最新的全部消息
                        messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                                .and("id", ">", id).and("group", "like", msgGroup).and("receiveId", "=", receiveId)
                                .orderBy("id", false).findAll();
                    } else {//获取最新count条消息
                        messageList = mDbManager.selector(AllMessageModel.class).where("ownerId", "=", ownerId)
                                .and("id", ">", id).and("group", "like", msgGroup).and("receiveId", "=", receiveId)
                                .orderBy("id", false).limit(count).findAll();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        if (listSort)
            Collections.sort(messageList);
        return messageList;
    }

    /**
     * An empty dbName returns an empty list without querying. Results are ordered newest time
     * first.
     */
    public List<ConversationModel> getConversationList(String dbName, boolean getAll) {
        List<ConversationModel> conversationList = null;
        try {
            Log.i(TAG, "---------getConversationList-deviceId = " + dbName);
            if (StringUtil.isEmpty(dbName))
                return new ArrayList<ConversationModel>();
            // Includes rows with an empty owner or owner "admin" alongside the device's own rows.
            if (getAll)
                conversationList = mDbManager.selector(ConversationModel.class).where("ownerId", "=", dbName)
                        .or("ownerId", "=", "").or("ownerId", "=", "admin").orderBy("time", true).findAll();
            else
                conversationList = mDbManager.selector(ConversationModel.class).where("messageType", "!=", Constant.MessageType.CALLRECORD.getCode())
                        .and(WhereBuilder.b("ownerId", "=", dbName).or("ownerId", "=", "")).orderBy("time", true).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (conversationList == null) {
            conversationList = new ArrayList<>();
        }
        return conversationList;
    }

    public DbManager getDbManager() {
        return mDbManager;
    }

    /**
     * Equivalent to getDeviceContacts(deviceId, true, null).
     */
    @Deprecated
    public List<ContactsModel> getDeviceContacts(String deviceId) {
        List<ContactsModel> contactsList = null;
        try {
            if (StringUtil.isEmpty(deviceId))
                return new ArrayList<ContactsModel>();
            contactsList = mDbManager.selector(ContactsModel.class).where("deviceId", "=", deviceId)
                    .orderBy("id", false).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (contactsList == null) {
            contactsList = new ArrayList<>();
        }
        return contactsList;
    }

    /**
     * Never returns null. An empty id, no matching row, or an error yields a fresh DeviceModel.
     */
    public DeviceModel getDeviceModel(String deviceId) {
        DeviceModel model = new DeviceModel();
        try {
            if (StringUtil.isEmpty(deviceId))
                return model;
            DeviceModel queryModel = mDbManager.selector(DeviceModel.class).where("deviceId", "=", deviceId)
                    .orderBy("id", true).limit(1).findFirst();
            if (queryModel != null)
                model = queryModel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns null for an empty id, no match, or an error.
     */
    public ContactsModel getDeviceOneContacts(String deviceId, String contactsId) {
        ContactsModel model = null;
        try {
            if (StringUtil.isEmpty(deviceId) || StringUtil.isEmpty(contactsId))
                return null;
            model = mDbManager.selector(ContactsModel.class).where("deviceId", "=", deviceId).and("contacts_id", "=", contactsId)
                    .orderBy("id", true).limit(1).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns the empty string for an empty deviceId, when no contact matches, or on error.
     */
    public String getDeviceRemark(String deviceId, String contactsId) {
        String remarkName = "";
        try {
            if (StringUtil.isEmpty(deviceId))
                return remarkName;
            ContactsModel model = mDbManager.selector(ContactsModel.class).where("deviceId", "=", deviceId).and("contacts_id", "=", contactsId)
                    .orderBy("id", true).limit(1).findFirst();
            remarkName = model.gettRemarkName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remarkName;
    }

    public List<AllMessageModel> getMessageWithType(String ownerId, int messageType) {
        List<AllMessageModel> messageList = null;
        try {
            if (StringUtil.isEmpty(ownerId))
                return new ArrayList<AllMessageModel>();

            messageList = mDbManager.selector(AllMessageModel.class).where("messageType", "=", messageType)
                    .and(WhereBuilder.b("ownerId", "=", ownerId).or("ownerId", "=", "")).orderBy("time", true).findAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        return messageList;
    }

    /**
     * Synchronized so that switching databases cannot interleave. An empty tag closes and clears
     * the current manager. The same tag while a manager is open does nothing. A different tag
     * closes the old file and opens "<tag>.db", so tag "abc" opens "abc.db".
     */
    public synchronized void openDb(final Context context, String tagName) {
        try {
            if (StringUtil.isEmpty(tagName)) {
                if (mDbManager != null) {
                    mDbManager.close();
                    mDbManager = null;
                }
                return;
            }
            if (mDbManager != null) {
                if (tagName.equals(mUsername))
                    return;
                else {//切换数据库（表）
                    mDbManager.close();
                    mDbManager = null;
                }
            }
            Log.i(TAG, "------------------open/create db----username = " + tagName);
            mUsername = tagName;
            String dbName = mUsername + POSTFIX_NAME;
            mDbManager = x.getDb(new DbManager.DaoConfig()
                    .setDbName(dbName)
                    .setDbVersion(DB_VERSION)
                    .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager dbManager, int oldVersion, int newVersion) {
                            Log.i(TAG, "-------------onUpgrade oldVersion = " + oldVersion + "---newVersion = " + newVersion);
                            // Runs for any upgrade whose target version is above 2. A file older
                            // than version 2 loses the four tables and their rows; from version 2
                            // the rows stay and the tables that exist get the new columns (a table
                            // made later gets every column). The first exception skips the
                            // remaining steps and is only printed.
                            if (newVersion > 2) {
                                try {
                                    if (oldVersion < 2) {
                                        dbManager.dropTable(ContactsModel.class);
                                        dbManager.dropTable(DeviceModel.class);
                                        dbManager.dropTable(AllMessageModel.class);
                                        dbManager.dropTable(ConversationModel.class);
                                    }
                                    //新增字段
                                    if (dbManager.getTable(ContactsModel.class).tableIsExists())
                                        dbManager.addColumn(ContactsModel.class, "alertFence");
                                    if (dbManager.getTable(DeviceModel.class).tableIsExists())
                                        dbManager.addColumn(DeviceModel.class, "fenceSchedule");
                                    if (dbManager.getTable(AllMessageModel.class).tableIsExists())
                                        dbManager.addColumn(AllMessageModel.class, "readTime");
                                    if (dbManager.getTable(ConversationModel.class).tableIsExists())
                                        dbManager.addColumn(ConversationModel.class, "readTime");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * saveOrUpdate updates entities that carry an existing id and inserts the rest.
     */
    public void saveAll(List<?> entitys) {
        try {
            mDbManager.saveOrUpdate(entitys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deduplicates by localMsgId. It returns true only when a new row was inserted, and
     * saveBindingId then writes the generated id back into model. A null model or an empty
     * localMsgId returns false without querying.
     */
    public boolean saveAllMessageModle(AllMessageModel model) {
        try {
            if (model == null || StringUtil.isEmpty(model.getLocalMsgId()))
                return false;
            AllMessageModel oldModel = mDbManager.selector(AllMessageModel.class).where("localMsgId", "=", model.getLocalMsgId())
                    .orderBy("id", true).limit(1).findFirst();
            if (oldModel == null) {
                boolean flag = mDbManager.saveBindingId(model);
                Log.i(TAG, "-----------------has this localMsgId flag = " + flag);
                return flag;
            } else {
                Log.i(TAG, "-----------------has this localMsgId");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * saveBindingId inserts and sets the generated id on the entity, so later updates by id can
     * find this row.
     */
    public void saveEntity(Object entity) {
        try {
            mDbManager.saveBindingId(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates every message row sharing this localMsgId. Exceptions are dropped silently.
     */
    public boolean updateAllMessageLocalIdWithKey(String localMsgId, String msgKey, Object msgValue) {
        try {
            mDbManager.update(AllMessageModel.class, WhereBuilder.b("localMsgId", "=", localMsgId), new KeyValue(msgKey, msgValue));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The key arguments are column names. Every message row whose qryKey equals qryValue is
     * updated, and failures return false without a trace.
     */
    public synchronized boolean updateAllMessageWithAnyKey(String qryKey, Object qryValue, String updateKey, Object updateValue) {
        try {
            mDbManager.update(AllMessageModel.class, WhereBuilder.b(qryKey, "=", qryValue), new KeyValue(updateKey, updateValue));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean updateAllMessageWithKey(String messageId, String msgKey, Object msgValue) {
        try {
            mDbManager.update(AllMessageModel.class, WhereBuilder.b("messageId", "=", messageId), new KeyValue(msgKey, msgValue));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Matches by row id, so the model must carry the id from an earlier load or save. Only the
     * listed columns are written; other columns keep their stored values.
     */
    public boolean updateContacts(ContactsModel model) {
        try {
            mDbManager.update(ContactsModel.class, WhereBuilder.b("id", "=", model.getId())
                    , new KeyValue("tRemarkName", model.gettRemarkName())
                    , new KeyValue("sRemarkName", model.getsRemarkName())
                    , new KeyValue("relation", model.getRelation())
                    , new KeyValue("tsphone", model.gettSPhone())
                    , new KeyValue("important", model.getImportant())
                    , new KeyValue("tPhone", model.gettPhone())
                    , new KeyValue("gXxmr", model.getgXxmr())
                    , new KeyValue("xxmr", model.getXxmr())
                    , new KeyValue("allowMap", model.getAllowMap())
                    , new KeyValue("alertFence", model.getAlertFence())
            );
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A null message is ignored; otherwise a conversation is built from it and merged as above.
     */
    public void updateConverWithAllMessage(AllMessageModel message, boolean addUnread) {
        if (message == null)
            return;
        ConversationModel conversationModel = new ConversationModel(message);
        updateConversation(conversationModel, addUnread);
    }

    /**
     * Finds the newest stored conversation with the same owner and normalized group. If none
     * exists, it saves a new row with an unread count of 1 when addUnread is set, or 0 otherwise.
     * If one exists and addUnread is set, the count becomes stored + 1; otherwise the unRead
     * already on the passed model is written. Example: stored 4 with addUnread gives 5, or 0 if
     * the screen on top is showing this conversation.
     */
    public synchronized void updateConversation(ConversationModel conversation, boolean addUnread) {
        if (conversation == null)
            return;
        try {
            // The activity on top decides which conversation counts as being viewed. List screens
            // match by message type and ChatActivity matches by its adapter id; with no match,
            // chatType stays -1 and chatGroup stays "-1".
            Activity topActivity = AppManager.getAppManager().currentActivity();
            boolean isChatActivity = false;
            int chatType = -1;
            String chatGroup = "-1";
            if (topActivity != null) {
                if (topActivity instanceof SystemMsgListActivity) {
                    isChatActivity = true;
                    chatType = ((SystemMsgListActivity) topActivity).getMsgType();
                } else if (topActivity instanceof SystemFriendListActivity || topActivity instanceof AddFriendsActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.FRIEND.getCode();
                } else if (topActivity instanceof CheckCaptureActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.CAPTURE.getCode();
                } else if (topActivity instanceof PhoneChargeActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.SMS.getCode();
                } else if (topActivity instanceof ChatActivity) {
                    isChatActivity = true;
                    chatGroup = ((ChatActivity) topActivity).getMsgAdapterId();
                }
            }
            // The normalized group is used both for the lookup and as the LIKE pattern, while the
            // update below stores the raw conversation.getGroup().
            String group = StringUtil.convertGroupString(conversation.getGroup());
            ConversationModel model = mDbManager.selector(ConversationModel.class).where("ownerId", "=", conversation.getOwnerId())
                    .and("group", "like", group)
                    .orderBy("time", true).limit(1).findFirst();
            if (model == null) {
                if (addUnread) {
                    conversation.setUnRead(1);
                    conversation = calculateUnread(isChatActivity, conversation, chatType, group, chatGroup);
                } else {
                    conversation.setUnRead(0);
                }
                saveEntity(conversation);
            } else {
                if (addUnread) {
                    conversation.setUnRead(model.getUnRead() + 1);
                    conversation = calculateUnread(isChatActivity, conversation, chatType, group, chatGroup);
                }
                // The update matches every row with this owner and group pattern, not only the row
                // found above.
                mDbManager.update(ConversationModel.class
                        , WhereBuilder.b("ownerId", "=", conversation.getOwnerId()).and("group", "like", group)
                        , new KeyValue("messageId", conversation.getMessageId())
                        , new KeyValue("sendId", conversation.getSendId())
                        , new KeyValue("receiveId", conversation.getReceiveId())
                        , new KeyValue("sendName", conversation.getSendName())
                        , new KeyValue("group", conversation.getGroup())
                        , new KeyValue("attr", conversation.getAttr())
                        , new KeyValue("contentType", conversation.getContentType())
                        , new KeyValue("content", conversation.getContent())
                        , new KeyValue("unRead", conversation.getUnRead())
                        , new KeyValue("time", conversation.getTime()));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like updateConversation with addUnread always true. The top activity is read once for
     * the whole list. A null or empty list returns before any query, and the first DbException
     * stops the remaining items.
     */
    public void updateConversationList(List<ConversationModel> list) {
        try {
            if (list == null || list.size() <= 0)
                return;
            int length = list.size();
            Activity topActivity = AppManager.getAppManager().currentActivity();
            boolean isChatActivity = false;
            int chatType = -1;
            String chatGroup = "-1";
            if (topActivity != null) {
                if (topActivity instanceof SystemMsgListActivity) {
                    isChatActivity = true;
                    chatType = ((SystemMsgListActivity) topActivity).getMsgType();
                } else if (topActivity instanceof SystemFriendListActivity || topActivity instanceof AddFriendsActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.FRIEND.getCode();
                } else if (topActivity instanceof CheckCaptureActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.CAPTURE.getCode();
                } else if (topActivity instanceof PhoneChargeActivity) {
                    isChatActivity = true;
                    chatType = Constant.MessageType.SMS.getCode();
                } else if (topActivity instanceof ChatActivity) {
                    isChatActivity = true;
                    chatGroup = ((ChatActivity) topActivity).getMsgAdapterId();
                }
            }
            for (int i = 0; i < length; i++) {
                ConversationModel conversation = list.get(i);
                String group = StringUtil.convertGroupString(conversation.getGroup());
                ConversationModel model = mDbManager.selector(ConversationModel.class).where("ownerId", "=", conversation.getOwnerId())
                        .and("group", "like", group)
                        .orderBy("time", true).limit(1).findFirst();
                if (model == null) {
                    conversation.setUnRead(1);
                    conversation = calculateUnread(isChatActivity, conversation, chatType, group, chatGroup);
                    saveEntity(conversation);
                } else {
                    conversation.setUnRead(model.getUnRead() + 1);
                    conversation = calculateUnread(isChatActivity, conversation, chatType, group, chatGroup);
                    mDbManager.update(ConversationModel.class
                            , WhereBuilder.b("ownerId", "=", conversation.getOwnerId()).and("group", "like", group)
                            , new KeyValue("messageId", conversation.getMessageId())
                            , new KeyValue("sendId", conversation.getSendId())
                            , new KeyValue("receiveId", conversation.getReceiveId())
                            , new KeyValue("sendName", conversation.getSendName())
                            , new KeyValue("group", conversation.getGroup())
                            , new KeyValue("attr", conversation.getAttr())
                            , new KeyValue("contentType", conversation.getContentType())
                            , new KeyValue("content", conversation.getContent())
                            , new KeyValue("unRead", conversation.getUnRead())
                            , new KeyValue("time", conversation.getTime()));
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches a single conversation by its row id.
     */
    public void updateConversationReadTime(int id, String readTime) {
        try {
            mDbManager.update(ConversationModel.class, WhereBuilder.b("id", "=", id)
                    , new KeyValue("readTime", readTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateConversationUnread(int id, int unread) {
        try {
            mDbManager.update(ConversationModel.class, WhereBuilder.b("id", "=", id)
                    , new KeyValue("unRead", unread));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null msgGroup sets the count on every group of this message type for the owner.
     */
    public boolean updateConversationWithGroup(String ownerId, String msgGroup, int msgType, int unread) {
        try {
            if (msgGroup == null)
                mDbManager.update(ConversationModel.class
                        , WhereBuilder.b("ownerId", "=", ownerId).and("messageType", "=", msgType)
                        , new KeyValue("unRead", unread));
            else
                mDbManager.update(ConversationModel.class
                        , WhereBuilder.b("ownerId", "=", ownerId).and("group", "like", msgGroup).and("messageType", "=", msgType)
                        , new KeyValue("unRead", unread));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts when no row has this deviceId and otherwise overwrites the listed columns. It
     * returns false for a null device, an empty deviceId, or an error.
     */
    public boolean updateDeviceBaseInfo(DeviceModel device) {
        try {
            if (device == null || StringUtil.isEmpty(device.deviceId))
                return false;
            DeviceModel deviceModel = mDbManager.selector(DeviceModel.class).where("deviceId", "=", device.deviceId)
                    .limit(1).findFirst();
            if (deviceModel == null)
                saveEntity(device);
            else {
                mDbManager.update(DeviceModel.class, WhereBuilder.b("deviceId", "=", device.deviceId)
                        , new KeyValue("nickname", device.nickname)
                        , new KeyValue("phone", device.phone)
                        , new KeyValue("familyPhone", device.familyPhone)
                        , new KeyValue("deviceType", device.deviceType)
                        , new KeyValue("sex", device.sex)
                        , new KeyValue("adminId", device.adminId)
                        , new KeyValue("adminPhone", device.adminPhone)
                        , new KeyValue("iMei", device.iMei)
                        , new KeyValue("birthday", device.birthday)
                        , new KeyValue("grade", device.grade)
                        , new KeyValue("softVersion", device.softVersion)
                        , new KeyValue("remarkName", device.remarkName)
                        , new KeyValue("relationName", device.relationName)
                        , new KeyValue("relation", device.relation)
                        , new KeyValue("siri", device.siri)
                );
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean updateDeviceKey(String deviceId, String key, Object value) {
        try {
            mDbManager.update(DeviceModel.class, WhereBuilder.b("deviceId", "=", deviceId), new KeyValue(key, value));
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 更新监护人备注名
     */
    public boolean updateDeviceRemark(String deviceId, String contactsId, String remarkName) {
        try {
            mDbManager.update(ContactsModel.class, WhereBuilder.b("deviceId", "=", deviceId).and("contacts_id", "=", contactsId)
                    , new KeyValue("sRemarkName", remarkName));
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    public void updateMessageReadTime(int id, String readTime) {
        try {
            mDbManager.update(AllMessageModel.class, WhereBuilder.b("id", "=", id)
                    , new KeyValue("readTime", readTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isContack, this returns all contacts of the device in ascending id order; otherwise it
     * filters on the contacts_id column.
     */
    public List<ContactsModel> getDeviceContacts(String deviceId, boolean isContack, String contacksId) {
        List<ContactsModel> contactsList = null;
        try {
            if (StringUtil.isEmpty(deviceId))
                return new ArrayList<ContactsModel>();
            if (isContack)
                contactsList = mDbManager.selector(ContactsModel.class).where("deviceId", "=", deviceId).orderBy("id", false).findAll();
            else
                contactsList = mDbManager.selector(ContactsModel.class).where("deviceId", "=", deviceId)
                        .and("contacts_id", "=", contacksId).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (contactsList == null) {
            contactsList = new ArrayList<>();
        }
        return contactsList;
    }
}
