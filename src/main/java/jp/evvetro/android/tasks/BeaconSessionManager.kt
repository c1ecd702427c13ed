/*
 * Reads beacon and tag session records, stored as JSON lines in files under the app's session
 * directory, finds the line for a given ID and parses it into data objects. The loaders return the
 * raw lines, the find methods pick one line by substring match, and the parse methods turn that
 * line into BeaconSessionData or BeaconSessionInfo. Beacon sessions live in pp_session.txt and tag
 * sessions in pp_t_session.txt, both in the same directory. The last four functions are
 * alternative names that delegate to earlier ones.
 */
package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.beacon.BeaconSessionData
import jp.evvetro.android.beacon.BeaconSessionInfo
import jp.evvetro.android.util.FileStorage
import jp.evvetro.android.util.Logger
import org.json.JSONException
import org.json.JSONObject

open class BeaconSessionManager {


    companion object {
        /**
         * ディレクトリ内のファイルを検索し、該当する行を返却する
         */
        fun findSessionInfo(context: Context, beaconId: String): String? {
            // Lookup is delegated to FileStorage.findLine, with beaconId as the search value in
            // pp_session.txt.
            return FileStorage.findLine(
                "pp_session.txt",
                FileStorage.getDirectoryPath(
                    context,
                    "/files/ppsdk2/session/"
                ),
                beaconId
            )
        }

        /**
         * BeaconIDを含むセッション情報を検索する
         */
        fun findBeaconSession(
            allBeaconSessionInfoList: List<String>,
            beaconId: String
        ): String? {
            // This is a plain substring match, so the first line containing beaconId anywhere is
            // returned, even as part of a longer ID or in another field; the result is null when
            // no line matches.
            for (content in allBeaconSessionInfoList) {
                if (content.contains(beaconId)) {
                    return content
                }
            }
            return null
        }

        /**
         * BEACONセッション情報をListに格納し返却
         */
        fun loadSessionInfoList(context: Context): List<String>? {
            return FileStorage.readLines(
                "pp_session.txt",
                FileStorage.getDirectoryPath(
                    context,
                    "/files/ppsdk2/session/"
                )
            )
        }

        fun parseBeaconSession(sessionInfo: String): BeaconSessionData {
            // A new object is returned on every call, even when parsing fails.
            val beaconSession =
                BeaconSessionData()
            // Keys are read in order; a missing key or malformed JSON throws JSONException, which
            // leaves the remaining fields unset while earlier fields keep their values.
            try {
                val json = JSONObject(sessionInfo)
                var data: String

                // beaconセッションID
                data = json.getString("beacon_session_id")
                beaconSession.beaconSessionId = data

                // セッション最終更新日時
                data = json.getString("beacon_last_update_time")
                beaconSession.lastUpdateTime = data

                // BeaconID
                data = json.getString("beacon_id")
                beaconSession.beaconId = data

                // セッション開始日時
                data = json.getString("beacon_start_time")
                beaconSession.startTime = data
            } catch (e: JSONException) {
                Logger.instance.logError(
                    "[PPBeaconSessionBaseManager][getBeaconSession] : " + e.message,
                    e
                )
            }
            return beaconSession
        }

        /**
         * TAGセッション情報のリストから、BeaconタグIDに該当する行を返却する
         */
        fun findBeaconTagSession(
            allBeaconTagSessionInfoList: List<String>,
            beaconTagId: String
        ): String? {
            for (content in allBeaconTagSessionInfoList) {
                val findTagId: String =
                    "beacon_tag_id" + "\":\"" + beaconTagId + "\""
                if (content.contains(findTagId)) {
                    return content
                }
            }
            return null
        }

        /**
         * TAGセッション情報をすべて読み込み
         */
        fun loadTagSessionInfoList(context: Context): List<String>? {
            return FileStorage.readLines(
                "pp_t_session.txt",
                FileStorage.getDirectoryPath(
                    context,
                    "/files/ppsdk2/session/"
                )
            )
        }

        /**
         * BeaconタグセッションをJSON文字列から展開 *
         */
        fun parseBeaconTagSession(tagSessionInfo: String): BeaconSessionInfo {
            val beaconTagSession =
                BeaconSessionInfo()
            var data: String
            // This follows the same partial-fill behaviour as parseBeaconSession: fields read
            // before a failing key stay set.
            try {
                val json = JSONObject(tagSessionInfo)

                // BeaconタグID
                data = json.getString("beacon_tag_id")
                beaconTagSession.beaconTagId = data

                // BeaconタグセッションID
                data = json.getString("beacon_tag_session_id")
                beaconTagSession.tagSessionId = data

                // Beaconタグセッション最終更新日時
                data = json.getString("beacon_tag_last_update_time")
                beaconTagSession.lastUpdateTime = data

                // セッションに紐づくBeaconID
                data = json.getString("session_beacon_ids")
                // session_beacon_ids is stored as the raw string, not split into a list.
                beaconTagSession.sessionBeaconIds = data

                // セッション開始日時
                data = json.getString("beacon_tag_start_time")
                beaconTagSession.startTime = data
            } catch (e: JSONException) {
                Logger.instance.logError(
                    "[PPBeaconSessionBaseManager][getBeaconTagSession] : " + e.message,
                    e
                )
            }
            return beaconTagSession
        }

        /**
         * BeaconIDを"_"で分割し、3要素の場合のみ返却 *
         */
        fun splitBeaconId(beaconId: String): Array<String>? {
            // Splitting "a_b_c" gives three parts, which are returned; "a_b_c_" also gives three
            // because trailing empty parts are dropped; "a__c" gives a, an empty part and c, which
            // are returned too; "a_b" gives null.
            val ids =
                beaconId.split("_".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            // BeaconIDとしてIDは揃っていない
            if (3 != ids.size) {
                return null
            }
            return ids
        }

        /** The names BeaconSessionTask calls these by. */
        fun getSessionKeys(context: Context) = loadSessionInfoList(context)
        fun getSessionData(sessionInfo: String) = parseBeaconSession(sessionInfo)
        fun getStoredSessionId(context: Context, beaconId: String) = findSessionInfo(context, beaconId)
        fun parseBeaconIds(beaconId: String) = splitBeaconId(beaconId)
    }
}
