/*
 * Holds fixed label tables and a lookup from detected label text to output key, for turning
 * detections on identity documents into named fields. The arrays are constants read elsewhere by
 * index or value. fieldNameMap starts empty and is filled only by initFieldNameMap, so any lookup
 * made before that call finds nothing. Several detected labels map to one output key, so different
 * document layouts report under the same name.
 */
package com.zendebex.mdr.data.tflite

object DocumentLabels {

    /**
     * These are declared with val, but the contents of an IntArray can still be changed, so any
     * caller can alter these two numbers for every later reader; the same holds for each array in
     * this object.
     */
    val smallFrameSize = intArrayOf(1440, 920)

    val orientationLabels = arrayOf(
        "inverted", "normal"
    )
    val blurLabels = arrayOf(
        "blurred", "unblurred"
    )

    val largeFrameSize = intArrayOf(1440, 1020)

    /**
     * Sixteen names in alphabetical order: each national card has separate front and back entries,
     * while Passport and Visa have one entry each.
     */
    val docTypeLabels = arrayOf(
        "ARE-New_back",
        "ARE-New_front",
        "ARE-Old_back",
        "ARE-Old_front",
        "Bahrain_back",
        "Bahrain_front",
        "KSA_back",
        "KSA_front",
        "Kuwait_back",
        "Kuwait_front",
        "Oman_back",
        "Oman_front",
        "Passport",
        "Qatar_back",
        "Qatar_front",
        "Visa"
    )

    // Field labels
    val labels = arrayOf(
        "blood group",
        "card number",
        "civil id",
        "civil number",
        "date of birth",
        "employer",
        "employer arabic",
        "expiry",
        "id number",
        "issuing date",
        "issuing place",
        "mrz",
        "mrz_1",
        "mrz_2",
        "mrz_3",
        "name",
        "name arabic",
        "nationality",
        "occupation",
        "occupation arabic",
        "passport expiry",
        "passport number",
        "photo",
        "place of birth arabic",
        "residency type arabic",
        "serial number",
        "sex",
        "signature",
    )

    // Fields specific to the passport doc type
    val passportLabels = arrayOf(
        "type",
        "passport number",
        "surname",
        "given names",
        "nationality",
        "date of birth",
        "sex",
        "place of birth",
        "date of issue",
        "date of expiry",
        "mrz_1",
        "mrz_2",
        "mrz",
        "photo",
        "country code",
        "name",
        "issuing authority",
        "signature",
        "personal number",
        "height",
        "previous passport number",
        "occupation",
        "place of issue",
        "eyes color",
        "father name",
        "mother name",
        "husband/father name",
        "tracking number",
        "booklet number",
        "middle name",
        "issue number",
    )

    /** === Field Name Map === (empty until initFieldNameMap() is called) */
    @JvmStatic
    val fieldNameMap = HashMap<String, String>()

    // Maps detected field labels to output keys
    @JvmStatic
    fun initFieldNameMap() {
        // Each put replaces any existing value for its key, so calling this again leaves the same
        // contents. HashMap is not synchronized, so a call made while another thread reads the map
        // is not guarded. Labels from the arrays above that have no entry here, such as mrz, photo
        // and signature, give null on lookup.
        fieldNameMap.apply {
            put("date of birth", "dob")
            put("expiry", "expiry")
            put("name", "fullName")
            put("name arabic", "fullNameLocal")  // Arabic name
            put("issuing date", "issuedDate")
            put("nationality", "nationalityFull")
            put("occupation", "profession")
            put("occupation local", "profession")
            put("occupation arabic", "professionArabic")
            put("id number", "personalNumber")
            put("family sponsor", "sponsor")
            put("sponsor", "sponsor")
            put("employer", "employer")
            put("card number", "documentNumber")
            put("issuing place", "issuedPlace")
            put("sex", "sex")
            put("employer arabic", "employerArabic")
            // Shares documentNumber with card number, and civil id below shares personalNumber
            // with id number, so both labels in each pair resolve to the same output key.
            put("civil number", "documentNumber")
            put("civil id", "personalNumber")
            put("passport number", "passportNumber")
            put("passport expiry", "passportExpiry")
            put("blood group", "bloodGroup")
            put("serial number", "serialNumber")
            put("residency type arabic", "residencyTypeArabic")
            put("place of birth", "birthPlace")
            // These three keys are already output names and map to themselves, so a label given in
            // that form passes through unchanged.
            put("firstNameLocal", "firstNameLocal")
            put("fullNameLocal", "fullNameLocal")
            put("lastNameLocal", "lastNameLocal")
            put("place of birth arabic", "birthPlaceArabic")

            // passport fields
            put("type", "documentType")
            put("country code", "issuedCountryIso3")
            put("surname", "lastName")
            put("given names", "firstName")
            put("middle name", "middleName")
            put("husband name", "husbandName")
            put("personal number", "personalNumber")
            // Passport labels reuse the card keys: date of expiry maps to expiry and date of issue
            // to issuedDate, the same keys as the card labels expiry and issuing date.
            put("date of expiry", "expiry")
            put("date of issue", "issuedDate")
            put("issuing authority", "issuingAuthority")
            put("tracking number", "trackingNumber")
            put("booklet number", "bookletNumber")
            put("mother name", "motherName")
            put("previous passport number", "documentNumberPrevious")
            // Maps to issuingPlace, a different key from issuedPlace, which the card label issuing
            // place uses.
            put("place of issue", "issuingPlace")
            put("husband/father name", "husbandORFatherName")
            put("address", "address")
            put("father name", "fatherName")
            put("issue number", "issueNumber")
            put("eyes color", "eyesColor")
        }
    }
}
