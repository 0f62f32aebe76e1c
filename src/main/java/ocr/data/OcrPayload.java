/*
 * Holds what an ID-card scan returns: the card's two sides as Base64 images and the national-ID
 * fields. NidData is built straight from the OCR service's JSON object. Its two helpers turn a
 * missing key or a JSON null into a Java null, so callers can tell a field that was absent from
 * one that was empty or false. The outer payload and Images only store what they are given and
 * check nothing.
 */
package ocr.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The data read from an ID card: its images and the national-ID fields.
 */
public class OcrPayload implements Serializable {
    /**
     * Stored as passed in; a caller that passes null gets null back from the matching getter.
     */
    private final Images images;
    private final NidData nidData;

    public OcrPayload(Images images, NidData nidData) {
        this.images = images;
        this.nidData = nidData;
    }

    public Images getImages() {
        return images;
    }

    public NidData getNidData() {
        return nidData;
    }

    /**
     * The card's two sides as Base64 images.
     */
    public static class Images implements Serializable {
        /**
         * Declared back first, but the constructor takes the front side first.
         */
        private final String backImage;
        private final String frontImage;

        /**
         * Argument order is front then back; swapping them at a call site silently swaps what the
         * two getters return.
         */
        public Images(String frontImage, String backImage) {
            this.frontImage = frontImage;
            this.backImage = backImage;
        }

        public String getBackImage() {
            return backImage;
        }

        public String getFrontImage() {
            return frontImage;
        }
    }

    /**
     * The national-ID fields as the OCR service returns them in JSON; absent fields are null and
     * the two confidences are 0 when absent.
     */
    public static class NidData implements Serializable {
        /**
         * Text fields hold the JSON value in string form, so a number such as 34 under "age"
         * becomes "34". Boolean fields are null when the key is absent or JSON null. The two
         * confidences are primitive doubles and cannot show absence apart from a real 0.
         */
        private final String age;
        private final double backConfidence;
        private final Boolean backDataValidity;
        private final String backNid;
        private final String birthGovernorate;
        private final String combinationID;
        private final String dateOfBirth;
        private final Boolean expired;
        private final String expiryDate;
        private final String firstName;
        private final double frontConfidence;
        private final Boolean frontDataValidity;
        private final String frontNid;
        private final String fullName;
        private final String gender;
        private final String governorate;
        private final String husbandName;
        private final String maritalStatus;
        private final String policeStation;
        private final String profession;
        private final String releaseDate;
        private final String religion;
        private final Boolean isRootOfTrustCompatible;
        private final String serialNumber;
        private final String street;
        private final String transactionIdBack;
        private final String transactionIdFront;

        /**
         * Each field is read from the key of the same name. Keys the object has but that are not
         * listed here are ignored.
         */
        public NidData(JSONObject json) {
            age = text(json, "age");
            // optDouble also parses numeric strings, so "0.93" gives 0.93, while a missing key or
            // a non-numeric value such as "high" gives 0.
            backConfidence = json.optDouble("backConfidence", 0);
            backDataValidity = flag(json, "backDataValidity");
            backNid = text(json, "backNid");
            birthGovernorate = text(json, "birthGovernorate");
            combinationID = text(json, "combinationID");
            dateOfBirth = text(json, "dateOfBirth");
            expired = flag(json, "expired");
            expiryDate = text(json, "expiryDate");
            firstName = text(json, "firstName");
            frontConfidence = json.optDouble("frontConfidence", 0);
            frontDataValidity = flag(json, "frontDataValidity");
            frontNid = text(json, "frontNid");
            fullName = text(json, "fullName");
            gender = text(json, "gender");
            governorate = text(json, "governorate");
            husbandName = text(json, "husbandName");
            maritalStatus = text(json, "maritalStatus");
            policeStation = text(json, "policeStation");
            profession = text(json, "profession");
            releaseDate = text(json, "releaseDate");
            religion = text(json, "religion");
            isRootOfTrustCompatible = flag(json, "isRootOfTrustCompatible");
            serialNumber = text(json, "serialNumber");
            street = text(json, "street");
            transactionIdBack = text(json, "transactionIdBack");
            transactionIdFront = text(json, "transactionIdFront");
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for an explicit JSON null, so both give
            // null. Any other value goes through optString, which never returns null here:
            // {"street": 12} gives "12" and {"street": ""} gives "".
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Boolean flag(JSONObject json, String key) {
            // optBoolean gives true only for the boolean true or the string "true" in any case.
            // Any other non-null value gives false, so {"expired": "yes"} is read as false rather
            // than null.
            return json.isNull(key) ? null : json.optBoolean(key);
        }

        /**
         * Getters return the parsed values unchanged. A null from a Boolean getter means the key
         * was missing, not false.
         */
        public String getAge() { return age; }
        public double getBackConfidence() { return backConfidence; }
        public Boolean getBackDataValidity() { return backDataValidity; }
        public String getBackNid() { return backNid; }
        public String getBirthGovernorate() { return birthGovernorate; }
        public String getCombinationID() { return combinationID; }
        public String getDateOfBirth() { return dateOfBirth; }
        public Boolean getExpired() { return expired; }
        public String getExpiryDate() { return expiryDate; }
        public String getFirstName() { return firstName; }
        public double getFrontConfidence() { return frontConfidence; }
        public Boolean getFrontDataValidity() { return frontDataValidity; }
        public String getFrontNid() { return frontNid; }
        public String getFullName() { return fullName; }
        public String getGender() { return gender; }
        public String getGovernorate() { return governorate; }
        public String getHusbandName() { return husbandName; }
        public String getMaritalStatus() { return maritalStatus; }
        public String getPoliceStation() { return policeStation; }
        public String getProfession() { return profession; }
        public String getReleaseDate() { return releaseDate; }
        public String getReligion() { return religion; }
        public Boolean getIsRootOfTrustCompatible() { return isRootOfTrustCompatible; }
        public String getSerialNumber() { return serialNumber; }
        public String getStreet() { return street; }
        public String getTransactionIdBack() { return transactionIdBack; }
        public String getTransactionIdFront() { return transactionIdFront; }
    }
}
