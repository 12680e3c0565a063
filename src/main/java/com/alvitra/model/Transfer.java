/*
 * Parses the patient-transfer replies of the server into one class used in three roles. The public
 * JSONObject constructor builds a holder that reads the unread flags and turns each "objects"
 * entry into an item through the private two-argument constructor, which first delegates to the
 * seven-argument preview constructor for the patient fields and then adds the transfer fields. The
 * preview constructor alone builds a patient preview with transfer fields left at 0, null or
 * false. The nested classes repeat the holder-and-item pattern for recommended doctors, received
 * transfers and the doctors a transfer went to.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A patient transfer as seen in the transfer history, and the patient preview of a new transfer.
 * Transfer(JSONObject) builds the history holder: its transfers ("objects") and the two unread
 * flags. The nested classes are the doctors one can transfer to, a received transfer, and the
 * doctors a sent transfer went to.
 */
public class Transfer {

    /**
     * Transfer status codes: pending, received, declined.
     */
    public enum TransferType {
        /**
         * status is stored as a String and this enum is not applied during parsing, so a code not
         * listed here is kept as is.
         */
        PND, RCV, DCL
    }

    /**
     * Fields down to ts describe one transfer item; on the holder object they stay at defaults.
     */
    long transferPk;
    long patientPk;
    long transferDoctorPk;
    String name;
    String headerPic;
    String sex;
    int age;
    String address;
    List<Tag> tags;
    List<Album> albums;
    String status;
    String statusDesc;
    boolean unread;
    boolean hasNewMessage;
    long ts;

    /**
     * Set only on the holder built by the public JSONObject constructor; on items and previews
     * they stay null or false.
     */
    List<Transfer> transfers;
    boolean hasUnreadTransfer;
    boolean hasUnreadReceive;

    public Transfer(JSONObject json) {
        // A missing key reads as false, and a missing "objects" gives an empty list rather than
        // null.
        hasUnreadTransfer = json.optBoolean("has_unread_transfer");
        hasUnreadReceive = json.optBoolean("has_unread_receive");
        transfers = new ArrayList<Transfer>();
        JSONArray array = json.optJSONArray("objects");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // The boolean only selects the item constructor over this one and is never read.
                // Each element must be a JSON object, since optJSONObject returns null otherwise
                // and the item constructor dereferences it.
                transfers.add(new Transfer(array.optJSONObject(i), true));
            }
        }
    }

    private Transfer(JSONObject json, boolean isItem) {
        // Reuses the preview constructor for the shared patient fields, so tags and albums are
        // parsed the same way in both roles; the album key here is "album", singular.
        this(json.optString("header_pic"), json.optString("name"), json.optString("address"),
                json.optInt("age"), json.optJSONArray("tags"), json.optJSONArray("album"),
                json.optString("sex"));
        // Filled only for transfer items; a preview leaves them 0, null or false, and setPatientPk
        // is the only setter that can fill one later.
        transferPk = json.optLong("transfer_pk");
        patientPk = json.optLong("patient_pk");
        transferDoctorPk = json.optLong("transfer_doctor_pk");
        status = json.optString("status");
        statusDesc = json.optString("status_desc");
        unread = json.optBoolean("is_unread");
        hasNewMessage = json.optBoolean("has_new_message");
        ts = json.optLong("ts");
    }

    /**
     * The patient preview of patient_transfer/preview/.
     */
    public Transfer(String headerPic, String name, String address, int age, JSONArray tags,
            JSONArray album, String sex) {
        this.headerPic = headerPic;
        this.name = name;
        this.address = address;
        this.age = age;
        this.sex = sex;
        // Tags are parsed here; albums are handed to Album and its list becomes this transfer's
        // albums.
        this.tags = parseTags(tags);
        this.albums = new Album(album).getList();
    }

    /**
     * Package-private and static, so classes in com.alvitra.model can call it without an instance.
     * A null array gives an empty list.
     */
    static List<Tag> parseTags(JSONArray array) {
        List<Tag> list = new ArrayList<Tag>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject tag = array.optJSONObject(i);
                // Each element must be an object, or tag is null and this line throws; a missing
                // pk, name or hex reads as 0 or "".
                list.add(new Tag(tag.optLong("pk"), tag.optString("name"), tag.optString("hex")));
            }
        }
        return list;
    }

    public long getTransferPk() {
        return transferPk;
    }

    public long getPatientPk() {
        return patientPk;
    }

    public void setPatientPk(long patientPk) {
        this.patientPk = patientPk;
    }

    public long getTransferDoctorPk() {
        return transferDoctorPk;
    }

    public String getName() {
        return name;
    }

    public String getHeaderPic() {
        return headerPic;
    }

    public String getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getAddress() {
        return address;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public long getTs() {
        return ts;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public boolean isHasUnreadTransfer() {
        return hasUnreadTransfer;
    }

    public boolean isHasUnreadReceive() {
        return hasUnreadReceive;
    }

    /**
     * A doctor a patient can be transferred to. RecommendDoctor(JSONObject) builds one page of the
     * list: the doctors ("objects") and the page ("meta": current_page, has_next_page).
     */
    public static class RecommendDoctor {

        /**
         * Item fields; on the page holder they stay at defaults.
         */
        long pk;
        String name;
        String headerUrl;
        String titleMed;
        String hospitalName;
        String department;
        int giftAmount;
        String condition;

        /**
         * Page fields, set only on the holder. Without "meta" currentPage stays 0 and hasNextPage
         * stays false.
         */
        List<RecommendDoctor> recommendDoctors;
        int currentPage;
        boolean hasNextPage;

        public RecommendDoctor(JSONObject json) {
            JSONObject meta = json.optJSONObject("meta");
            if (meta != null) {
                currentPage = meta.optInt("current_page");
                hasNextPage = meta.optBoolean("has_next_page");
            }
            recommendDoctors = new ArrayList<RecommendDoctor>();
            JSONArray array = json.optJSONArray("objects");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Same holder and item split as Transfer: the boolean only picks the private
                    // item constructor, and each element must be a JSON object.
                    recommendDoctors.add(new RecommendDoctor(array.optJSONObject(i), true));
                }
            }
        }

        private RecommendDoctor(JSONObject json, boolean isItem) {
            pk = json.optLong("pk");
            name = json.optString("name");
            headerUrl = json.optString("header_url");
            titleMed = json.optString("title_med");
            hospitalName = json.optString("hospital_name");
            department = json.optString("department");
            // optInt keeps only the whole part of a fractional number, e.g. 12.5 reads as 12.
            giftAmount = json.optInt("gift_amount");
            condition = json.optString("condition");
        }

        public long getPk() {
            return pk;
        }

        public String getName() {
            return name;
        }

        public String getHeaderUrl() {
            return headerUrl;
        }

        public String getTitleMed() {
            return titleMed;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        public String getDepartment() {
            return department;
        }

        public int getGiftAmount() {
            return giftAmount;
        }

        public String getCondition() {
            return condition;
        }

        public List<RecommendDoctor> getRecommendDoctors() {
            return recommendDoctors;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }
    }

    /**
     * A transfer this doctor received (doctors/%d/patient_receive/%d/): the patient as in a
     * transfer of the history, with the referring doctor, the decline message, the gift and the
     * evaluation.
     */
    public static class TransferReceived extends Transfer {

        /**
         * Extra fields of a received transfer, read from the same JSON object that fills the
         * inherited patient and transfer fields.
         */
        String transferDoctorName;
        String declineMessage;
        int giftAmount;
        int evaluationType;
        String evaluationContent;

        public TransferReceived(JSONObject json) {
            // Uses the private item constructor of Transfer, reachable because this class is
            // nested in Transfer; the inherited transfers list and the two holder flags stay null
            // and false.
            super(json, true);
            transferDoctorName = json.optString("transfer_doctor_name");
            declineMessage = json.optString("decline_message");
            giftAmount = json.optInt("gift_amount");
            evaluationType = json.optInt("evaluation_type");
            evaluationContent = json.optString("evaluation_content");
        }

        public String getTransferDoctorName() {
            return transferDoctorName;
        }

        public String getDeclineMessage() {
            return declineMessage;
        }

        public int getGiftAmount() {
            return giftAmount;
        }

        public int getEvaluationType() {
            return evaluationType;
        }

        public String getEvaluationContent() {
            return evaluationContent;
        }
    }

    /**
     * A doctor a sent transfer went to. TransferSend(JSONObject) builds the holder of the doctors
     * of one transfer (doctors/%d/patient_transfer/%d/, "objects").
     */
    public static class TransferSend {

        /**
         * Item fields of one target doctor; on the holder they stay at defaults.
         */
        long pk;
        String name;
        String headerUrl;
        String titleMed;
        String status;
        String statusDesc;
        int giftAmount;
        boolean unread;
        boolean hasNewMessage;
        long ts;

        /**
         * Set only on the holder; null on each item.
         */
        List<TransferSend> transferSendList;

        public TransferSend(JSONObject json) {
            // A missing "objects" leaves this list empty rather than null.
            transferSendList = new ArrayList<TransferSend>();
            JSONArray array = json.optJSONArray("objects");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    transferSendList.add(new TransferSend(array.optJSONObject(i), true));
                }
            }
        }

        private TransferSend(JSONObject json, boolean isItem) {
            pk = json.optLong("pk");
            name = json.optString("name");
            headerUrl = json.optString("header_url");
            titleMed = json.optString("title_med");
            status = json.optString("status");
            statusDesc = json.optString("status_desc");
            giftAmount = json.optInt("gift_amount");
            // Read from the key "is_unread", the same key Transfer items use for their unread
            // flag.
            unread = json.optBoolean("is_unread");
            hasNewMessage = json.optBoolean("has_new_message");
            ts = json.optLong("ts");
        }

        public long getPk() {
            return pk;
        }

        public String getName() {
            return name;
        }

        public String getHeaderUrl() {
            return headerUrl;
        }

        public String getTitleMed() {
            return titleMed;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusDesc() {
            return statusDesc;
        }

        public int getGiftAmount() {
            return giftAmount;
        }

        public boolean isUnread() {
            return unread;
        }

        public boolean isHasNewMessage() {
            return hasNewMessage;
        }

        public long getTs() {
            return ts;
        }

        public List<TransferSend> getTransferSendList() {
            return transferSendList;
        }
    }
}
