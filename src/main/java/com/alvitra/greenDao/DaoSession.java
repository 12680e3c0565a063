/*
 * Gives one session its own set of the ten DAOs. Each DAO gets a clone of DaoMaster's config for
 * its class, with an identity scope of the requested type, so entity caches belong to this
 * session. registerDao maps each entity class to its DAO for the generic session methods, and
 * clear empties all ten caches.
 */
package com.alvitra.greenDao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope for one
     * DAO.
     */
    private final DaoConfig broadcastDaoConfig;
    private final DaoConfig commonPhraseDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig followerDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig noticeDaoConfig;
    private final DaoConfig objectTsDaoConfig;
	private final DaoConfig doctorDaoConfig;
	private final DaoConfig groupRoomDaoConfig;
	private final DaoConfig groupMemberDaoConfig;

    private final BroadcastDao broadcastDao;
    private final CommonPhraseDao commonPhraseDao;
    private final ConversationDao conversationDao;
    private final FollowerDao followerDao;
    private final MessageDao messageDao;
    private final NoticeDao noticeDao;
    private final ObjectTsDao objectTsDao;
	private final DoctorDao doctorDao;
	private final GroupRoomDao groupRoomDao;
	private final GroupMemberDao groupMemberDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope set up here out of the map's shared config and out of
        // other sessions. get returns null for an unregistered class; DaoMaster's constructor
        // registers all ten classes used here.
        broadcastDaoConfig = daoConfigMap.get(BroadcastDao.class).clone();
        broadcastDaoConfig.initIdentityScope(type);

        commonPhraseDaoConfig = daoConfigMap.get(CommonPhraseDao.class).clone();
        commonPhraseDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        followerDaoConfig = daoConfigMap.get(FollowerDao.class).clone();
        followerDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        objectTsDaoConfig = daoConfigMap.get(ObjectTsDao.class).clone();
        objectTsDaoConfig.initIdentityScope(type);

		doctorDaoConfig = daoConfigMap.get(DoctorDao.class).clone();
		doctorDaoConfig.initIdentityScope(type);

		groupRoomDaoConfig = daoConfigMap.get(GroupRoomDao.class).clone();
		groupRoomDaoConfig.initIdentityScope(type);

		groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
		groupMemberDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, and each receives
        // this session.
        broadcastDao = new BroadcastDao(broadcastDaoConfig, this);
        commonPhraseDao = new CommonPhraseDao(commonPhraseDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        followerDao = new FollowerDao(followerDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);
        objectTsDao = new ObjectTsDao(objectTsDaoConfig, this);

		doctorDao = new DoctorDao(doctorDaoConfig, this);
		groupRoomDao = new GroupRoomDao(groupRoomDaoConfig, this);
		groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);

        // This mapping lets the session's generic methods find the DAO from an entity's class.
        registerDao(Broadcast.class, broadcastDao);
        registerDao(CommonPhrase.class, commonPhraseDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(Follower.class, followerDao);
        registerDao(Message.class, messageDao);
        registerDao(Notice.class, noticeDao);
        registerDao(ObjectTs.class, objectTsDao);
		registerDao(Doctor.class, doctorDao);
		registerDao(GroupRoom.class, groupRoomDao);
		registerDao(GroupMember.class, groupMemberDao);
    }
    
    /**
     * Empties every cached entity in this session, so later loads build new objects from the
     * database.
     */
    public void clear() {
        broadcastDaoConfig.getIdentityScope().clear();
        commonPhraseDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        followerDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        noticeDaoConfig.getIdentityScope().clear();
        objectTsDaoConfig.getIdentityScope().clear();
		doctorDaoConfig.getIdentityScope().clear();
		groupRoomDaoConfig.getIdentityScope().clear();
		groupMemberDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single DAO built for this session, so repeated calls share one
     * identity cache.
     */
    public BroadcastDao getBroadcastDao() {
        return broadcastDao;
    }

    public CommonPhraseDao getCommonPhraseDao() {
        return commonPhraseDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public FollowerDao getFollowerDao() {
        return followerDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

    public ObjectTsDao getObjectTsDao() {
        return objectTsDao;
    }

	public DoctorDao getDoctorDao() {
		return doctorDao;
	}

	public GroupRoomDao getGroupRoomDao() {
		return groupRoomDao;
	}

	/**
	 * Same per-session instance as the other getters.
	 */
	public GroupMemberDao getGroupMemberDao() {
		return groupMemberDao;
	}
}
