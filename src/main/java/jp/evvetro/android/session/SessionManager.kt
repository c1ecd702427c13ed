/*
 * Tracks sessions in memory as two maps keyed by SessionType and then by key: plain sessions, and
 * tagged sessions that plain sessions link to through their keys lists. Every link is stored on
 * both sides. The first public call loads stored sessions from a SessionDefaultDataSource and
 * rebuilds the links. After that, incoming session lists are turned into ARRIVE, SIGHT and DEPART
 * events, and changes are saved in one updateSessions batch per call. In each batch, pairs marked
 * true are created or changed sessions, and pairs marked false are removed ones.
 */
package jp.evvetro.android.session

import android.content.Context
import android.util.Pair
import java.util.Date
import java.util.UUID
import jp.evvetro.android.util.CollectionUtil
import jp.evvetro.android.util.Logger

/**
 *
 * Sessionの状態管理を行う
 */
class SessionManager {
  /**
   * Holds copies of the affected session and of the session whose arrival, sighting or departure
   * caused it. toString throws if session, its tagged flag, its type or action is null.
   */
  class SessionEvent {
    var session: SessionEntity? = null
    var action: VisitType? = null
    var actorSession: SessionEntity? = null
    var actorAction: VisitType? = null

    override fun toString(): String {
      return "" + session!!.sessionId + "(" + (if (session!!.tagged!!) "tagsession/" else "session/") + session!!.type!!.toString() + "/" + session!!.key + "/" + action!!.toString()
    }
  }

  /**
   * A plain session's keys hold the keys of its linked tagged sessions, and a tagged session's
   * keys hold the keys of its linked plain sessions. Type and key can only be set through the
   * constructors.
   */
  class SessionEntity {
    var tagged: Boolean? = false
    var type: SessionType? = null
      private set
    var key: String? = null
      private set
    val keys: MutableList<String> = ArrayList()
    var sessionId: String? = null
    var firstSeenTime: Date? = null
    var lastSeenTime: Date? = null

    /**
     * Makes a copy with its own keys list and its own Date objects, so later changes to the live
     * entity do not alter events already handed out.
     */
    constructor(session: SessionEntity) {
      tagged = session.tagged
      type = session.type
      key = session.key
      keys.addAll(session.keys)
      sessionId = session.sessionId
      if (null != session.firstSeenTime) {
        firstSeenTime = Date(session.firstSeenTime!!.time)
      }
      if (null != session.lastSeenTime) {
        lastSeenTime = Date(session.lastSeenTime!!.time)
      }
    }

    constructor(type: SessionType?, key: String?) {
      this.type = type
      this.key = key
    }

    /**
     * A null keys argument leaves the list empty.
     */
    constructor(type: SessionType, key: String?, keys: List<String>?) {
      this.type = type
      this.key = key
      if (null != keys) {
        this.keys.addAll(keys)
      }
    }
  }

  private val sessionMap: HashMap<SessionType, HashMap<String, SessionEntity>> = HashMap()
  private val tagSessionMap: HashMap<SessionType, HashMap<String, SessionEntity>> = HashMap()
  /**
   * Stays null until initialize has run, and initialize uses that to do its work only once.
   */
  private var dataSource: SessionDataSource? = null

  /**
   * Does nothing if type is null. Drops the type's inner map once it is empty, so a later lookup
   * of that type finds no map.
   */
  private fun removeSession(session: SessionEntity) {
    val type = session.type ?: return
    val key = session.key
    val tsMap = if (session.tagged!!) tagSessionMap else sessionMap
    val sessions = tsMap[type]
    if (null != sessions) {
      sessions.remove(key)
      if (0 == sessions.size) {
        tsMap.remove(type)
      }
    }
  }

  /**
   * Returns null both when the type has no map and when the key is absent.
   */
  private fun getSession(tag: Boolean, type: SessionType?, key: String): SessionEntity? {
    val map = if (tag) tagSessionMap else sessionMap
    val sessions = map[type]
    return if (null != sessions) {
      val session = sessions[key]
      session
    } else {
      null
    }
  }

  /**
   * Links the two entities both ways without adding duplicates, and skips null keys. Example:
   * plain "A" with keys [] and tagged "t" with keys [] end up as A.keys [t] and t.keys [A].
   */
  private fun mergeSessionRefs(session: SessionEntity, other: SessionEntity) {
    if (!session.keys.contains(other.key)) {
      other.key?.let {
        session.keys.add(it)
      }
    }
    if (!other.keys.contains(session.key)) {
      session.key?.let {
        other.keys.add(it)
      }
    }
  }

  private fun initialize(context: Context) {
    // dataSource is assigned before loading, so even when getAllSessions returns null the maps
    // stay empty and initialization is not tried again.
    if (null != dataSource) {
      return
    }
    var sessionList: List<SessionEntity>? = null
    val changedSessions = ArrayList<Pair<Boolean, SessionEntity>>()
    val otherTagSessionSet = HashSet<SessionEntity>()
    Logger.instance.logDebug("[PPSessionManager][init] dataSource")
    dataSource = SessionDefaultDataSource()
    sessionList = dataSource!!.getAllSessions(context)
    if (null == sessionList) {
      return
    }

    sessionMap.clear()
    tagSessionMap.clear()
    for (session in sessionList) {
      putSession(session)
    }

    // Starts from every loaded tagged session and removes each one that a plain session still
    // references. The rest are saved with false.
    for (tagSessions in tagSessionMap.values) {
      otherTagSessionSet.addAll(tagSessions.values)
    }

    for (session in sessionList) {
      if (session.tagged!!) {
        continue
      }
      if (0 == session.keys.size) {
        continue
      }

      for (key in ArrayList<String?>(session.keys)) {
        if (null == key) {
          continue
        }
        // A key with no stored tagged session gets a new one with a fresh UUID, and that new
        // session is saved as changed.
        var tagSession = getSession(true, session.type, key)
        if (null == tagSession) {
          tagSession = SessionEntity(session.type, key)
          tagSession.sessionId = UUID.randomUUID().toString()
          tagSession.tagged = true
          putSession(tagSession)
          changedSessions.add(Pair(true, tagSession))
        }
        mergeSessionRefs(session, tagSession)
        otherTagSessionSet.remove(tagSession)
      }
    }

    for (session in otherTagSessionSet) {
      changedSessions.add(Pair(false, session))
    }

    dataSource!!.updateSessions(context, changedSessions)
  }

  /**
   * Ignores a null session and a session with a null type or key. A session with the same key
   * replaces the stored one, and the inner map is created on first use.
   */
  private fun putSession(session: SessionEntity?) {
    if (null == session) {
      Logger.instance.logDebug("[PPSessionManager][setSession] session == null")
      return
    }
    val type = session.type
    val key = session.key
    if (null == type || null == key) {
      Logger.instance.logDebug("[PPSessionManager][setSession] null == type || null == key. type:" + type + " key:" + key)
      return
    }
    val tsMap = if (session.tagged!!) tagSessionMap else sessionMap
    var sessions = tsMap[type]
    if (null == sessions) {
      sessions = HashMap()
      tsMap[type] = sessions
    }
    sessions[key] = session
  }

  private fun processSight(
    actorSession: SessionEntity,
    actorAction: VisitType,
    session: SessionEntity,
    out: ArrayList<SessionEvent>) {
    // A sighting only updates lastSeenTime and emits an event. It adds nothing to the persistence
    // batch.
    session.lastSeenTime = Date()
    out.add(createEvent(session, VisitType.SIGHT, actorSession, actorAction))
    Logger.instance.logDebug("[PPSessionManager][processSessionArrive] sessionId:" + session.sessionId)
  }

  private fun processArrive(
    actorSession: SessionEntity,
    actorAction: VisitType,
    session: SessionEntity,
    out: ArrayList<SessionEvent>,
    changedSessions: ArrayList<Pair<Boolean, SessionEntity>>
  ) {
    // Gives the session a new sessionId and equal first and last seen times, then registers it and
    // queues it for saving.
    session.firstSeenTime = Date()
    session.lastSeenTime = session.firstSeenTime
    session.sessionId = UUID.randomUUID().toString()
    putSession(session)
    out.add(createEvent(session, VisitType.ARRIVE, actorSession, actorAction))
    changedSessions.add(Pair(true, session))
    Logger.instance.logDebug("[PPSessionManager][processSessionArrive] created new sessionId:" + session.sessionId)
  }

  private fun processDepart(
    actorSession: SessionEntity,
    actorAction: VisitType,
    session: SessionEntity,
    out: ArrayList<SessionEvent>,
    changedSessions: ArrayList<Pair<Boolean, SessionEntity>>
  ) {
    // The event is built after removal. createEvent copies the entity, so the event keeps the keys
    // as they are at this point.
    removeSession(session)
    out.add(createEvent(session, VisitType.DEPART, actorSession, actorAction))
    changedSessions.add(Pair(false, session))
    Logger.instance.logDebug("[PPSessionManager][processSessionDepart] sessionId: " + session.sessionId)
  }

  private fun unlinkSessions(c1: SessionEntity, c2: SessionEntity) {
    c1.keys.remove(c2.key)
    c2.keys.remove(c1.key)
  }

  /**
   * For each incoming entity with a type and key, the plain session arrives if unknown or is
   * sighted if known. Each key in the incoming entity then links a tagged session, which arrives
   * or is sighted with the plain session as actor. Keys found in removedKeys are unlinked, and a
   * tagged session left with no links departs.
   */
  private fun processInEvents(context: Context, sessionEntityList: List<SessionEntity>): ArrayList<SessionEvent> {
    Logger.instance.logDebug("[PPSessionManager][processInEvent]")
    val changedSessions = ArrayList<Pair<Boolean, SessionEntity>>()
    val out = ArrayList<SessionEvent>()
    for (session in sessionEntityList) {
      val type = session.type ?: continue
      val key = session.key ?: continue
      var current = getSession(false, type, key)
      var actor: SessionEntity
      var actorAction: VisitType
      val addedKeys: ArrayList<String> = ArrayList()
      val removedKeys: ArrayList<String> = ArrayList()
      if (null == current) {
        current = SessionEntity(type, key)
        actor = current
        actorAction = VisitType.ARRIVE
        processArrive(actor, actorAction, current, out, changedSessions)
        // current was just built with an empty keys list, so addedKeys stays empty for a new
        // session.
        addedKeys.addAll(current.keys)
      } else {
        actor = current
        actorAction = VisitType.SIGHT
        processSight(actor, actorAction, current, out)
        // A non-empty addedKeys or removedKeys marks current as changed. Only removedKeys drives
        // the unlinking below.
        CollectionUtil.instance.computeDiff(current.keys, session.keys, addedKeys, removedKeys)
        if (0 != addedKeys.size || 0 != removedKeys.size) {
          changedSessions.add(Pair(true, current))
        }
      }

      for (tagKey in ArrayList<String?>(session.keys)) {
        if (null == tagKey) {
          continue
        }
        var tagSession: SessionEntity? = getSession(true, type, tagKey)
        if (null == tagSession) {
          tagSession = SessionEntity(type, tagKey)
          tagSession.tagged = true
          // Linking happens before processArrive, so the ARRIVE event's copy already contains the
          // link.
          mergeSessionRefs(current, tagSession)
          processArrive(actor, actorAction, tagSession, out, changedSessions)
        } else {
          mergeSessionRefs(current, tagSession)
          processSight(actor, actorAction, tagSession, out)
        }
      }

      for (tagKey in removedKeys) {
        val tagSession = getSession(true, type, tagKey)
        if (null != tagSession) {
          unlinkSessions(current, tagSession)
          if (0 == tagSession.keys.size) {
            processDepart(actor, actorAction, tagSession, out, changedSessions)
          } else {
            // A tagged session still linked to other plain sessions stays and is saved with its
            // shortened keys.
            changedSessions.add(Pair(true, tagSession))
          }
        } else {
          // There is no tagged session to unlink, so only the dangling key is dropped.
          current.keys.remove(tagKey)
        }
      }
    }

    dataSource!!.updateSessions(context, changedSessions)
    return out
  }

  /**
   * Entities not found in sessionMap are ignored. A known plain session departs as its own actor,
   * and each linked tagged session departs once unlinking leaves it with no keys.
   */
  private fun processOutEvents(context: Context, sessionEntityList: List<SessionEntity>): ArrayList<SessionEvent> {
    Logger.instance.logDebug("[PPSessionManager][processOutEvent]")
    val changedSessions = ArrayList<Pair<Boolean, SessionEntity>>()
    val out = ArrayList<SessionEvent>()
    for (departedSession in sessionEntityList) {
      val type = departedSession.type ?: continue
      val key = departedSession.key ?: continue
      val current = getSession(false, type, key)
      if (null != current) {
        processDepart(current, VisitType.DEPART, current, out, changedSessions)
        if (0 != current.keys.size) {
          // The loop runs over a copy because unlinkSessions removes entries from current.keys
          // while the loop is running.
          val tagKeys = ArrayList(current.keys)
          for (tagKey in tagKeys) {
            val tagSession = getSession(true, type, tagKey)
            if (null != tagSession) {
              unlinkSessions(current, tagSession)
              if (0 == tagSession.keys.size) {
                processDepart(current, VisitType.DEPART, tagSession, out, changedSessions)
              }
            }
          }
        }
      }
    }
    dataSource!!.updateSessions(context, changedSessions)
    return out
  }

  /**
   * Returns a new HashMap for the type, or an empty one for an unknown type. The entities inside
   * are the same objects the manager holds.
   */
  @Synchronized
  fun getSessionMap(context: Context, sessionType: SessionType): HashMap<String, SessionEntity> {
    initialize(context)
    val map = sessionMap[sessionType]
    return if (null != map) {
      HashMap(map)
    } else {
      HashMap()
    }
  }

  /**
   * sessionEntityList により Session の Arrive/Sight/Depart イベントを発行する
   */
  @Synchronized
  fun updateSessionStatus(context: Context, sessionEntityList: List<SessionEntity>): List<SessionEvent>? {
    Logger.instance.logDebug("[PPSessionManager][updateSessionListStatus]")
    // An empty list returns null before initialization and produces no events.
    if (sessionEntityList.isEmpty()) return null
    initialize(context)
    return processInEvents(context, sessionEntityList)
  }

  /**
   * Looks up plain sessions only. Tagged sessions cannot be fetched here.
   */
  @Synchronized
  fun getSessionByKey(context: Context, sessionType: SessionType, sessionTypeKey: String): SessionEntity? {
    initialize(context)
    return getSession(false, sessionType, sessionTypeKey)
  }

  /**
   * sessionEntityList により Session の Depart イベントを発行する
   */
  @Synchronized
  fun departSessionList(context: Context, sessionEntityList: List<SessionEntity>): List<SessionEvent>? {
    Logger.instance.logDebug("[PPSessionManager][departSessionList]")
    // An empty list returns null without initializing. The list is copied before processing.
    if (sessionEntityList.isEmpty()) return null
    initialize(context)
    return processOutEvents(context, ArrayList(sessionEntityList))
  }

  /**
   * 指定されたtypeのSessionを破棄する
   */
  @Synchronized
  fun clearSessionByType(context: Context, type: SessionType) {
    initialize(context)
    Logger.instance.logDebug("[PPSessionManager][clearSessionByType] type:" + type)
    val releasedSessionsList: ArrayList<Pair<Boolean, SessionEntity>> = ArrayList()
    val sessions = sessionMap[type]
    // The values are copied into a set first because removeSession changes the inner map during
    // the loop.
    val sessionSet = if (sessions != null) HashSet(sessions.values) else HashSet()
    for (session in sessionSet) {
      removeSession(session)
      releasedSessionsList.add(Pair(false, session))
    }
    val tagSessions = tagSessionMap[type]
    val tagSessionSet = if (null != tagSessions) HashSet(tagSessions.values) else HashSet()
    // Tagged sessions of the type are also removed and saved as released. No events are emitted.
    for (tagSession in tagSessionSet) {
      removeSession(tagSession)
      releasedSessionsList.add(Pair(false, tagSession))
    }
    dataSource!!.updateSessions(context, releasedSessionsList)
  }

  companion object {
    /**
     * Every caller shares this one instance, and the synchronized methods serialize access to its
     * maps.
     */
    private val instance = SessionManager()

    @JvmStatic
    fun getInstance(): SessionManager {
      return instance
    }

    /**
     * actorSession must not be null. The session and the actor may be the same entity, and each is
     * copied separately.
     */
    fun createEvent(
      session: SessionEntity,
      action: VisitType,
      actorSession: SessionEntity?,
      actorAction: VisitType
    ): SessionEvent {
      return SessionEvent().apply {
        this.session = SessionEntity(session)
        this.action = action
        this.actorSession = SessionEntity(actorSession!!)
        this.actorAction = actorAction
      }
    }
  }
}
