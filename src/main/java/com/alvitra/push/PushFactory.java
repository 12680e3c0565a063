/*
 * Maps a push type string to a new handler object. The string is compared against PushType
 * constant names in a chain, and a type with no matching branch yields null.
 */
package com.alvitra.push;

public class PushFactory {

    /**
     * Each call builds a new handler. Matching is exact and case-sensitive: "dom" returns a
     * PushDutyOfficeMessage, while "DOM" or an unknown string falls through to null.
     */
    public static Push getInstance(String noticeType) {

        // Calling equals on the constant name keeps a null noticeType from throwing; it just fails
        // every test.
        if (PushType.m.name().equals(noticeType)) { // 聊天消息
            return new PushMessage();
        } else if (PushType.f.name().equals(noticeType)) { // 加好友
            return new PushFollow();
        } else if (PushType.i.name().equals(noticeType)) { // 收入
            return new PushIncome();
        } else if (PushType.e.name().equals(noticeType)) {
            return new PushEndorse();
        } else if (PushType.n.name().equals(noticeType)) { // 通知
            return new PushNotice();
        } else if (PushType.vf.name().equals(noticeType)) { // 校验
            return new PushVerify();
        } else if (PushType.g.name().equals(noticeType)) { // 礼物
            return new PushGift();
        } else if (PushType.tsf.name().equals(noticeType)) {
            return new PushTransfer();
        } else if (PushType.dom.name().equals(noticeType)) { // 值班室回答新的问题
            return new PushDutyOfficeMessage();
        } else if (PushType.d.name().equals(noticeType)) { // 新的任务
            return new PushToDos();
        } else if (PushType.dtdm.name().equals(noticeType)) { // 医生圈信息
            return new PushDoctorCircleMessage();
        } else if (PushType.comt.name().equals(noticeType)) {
            return new PushCommitDoctorArticle();
        } else if (PushType.vote.name().equals(noticeType)) {
            return new PushVoteDoctorArticle();
        } else if (PushType.dp.name().equals(noticeType)) {
            return new PushDoctorPoint();
        } else if (PushType.mm.name().equals(noticeType)) {
            return new PushMessageMedal();
        } else if (PushType.doq.name().equals(noticeType)) {
            return new PushDutyOfficeQuestion();
        } else if (PushType.dqr.name().equals(noticeType)) {
            return new PushDutyQuestionReload();
        } else if (PushType.vcr.name().equals(noticeType)) {
            return new PushVideoCancelReject();
        } else if (PushType.vdo.name().equals(noticeType)) {
            return new PushServiceVideo();
        } else if (PushType.uec.name().equals(noticeType)) {
            return new PushUpdateExchange();
        } else if (PushType.ask.name().equals(noticeType)) {
            return new PushAskQuestion();
        }
        // Callers must check for null before they call eventBusPost or getContentIntent on the
        // result.
        return null;
    }

    // constant names are matched against the push type strings
    public static enum PushType {
        /**
         * A constant takes effect only once getInstance has a branch for it, and renaming one
         * changes the string it matches.
         */
        f, i, m, n, vf, e, g, tsf,
        d, dom, doq, mm, dtdm, comt,
        vote, dp, dqr, vcr, vdo, uec,
        ask
    }

}
