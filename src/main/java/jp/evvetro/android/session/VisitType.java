/*
 * Three states a visit to a domain can be in.
 */
package jp.evvetro.android.session;

public enum VisitType {
    //ドメイン内に進入したことを表し、その時の時間に紐づく
    ARRIVE,

    //ドメイン内に進入したか、まだ離脱していない場合に満たす条件
    SIGHT,

    //ドメイン内に進入したが、その後離脱した場合に満たす条件
    DEPART;
}
