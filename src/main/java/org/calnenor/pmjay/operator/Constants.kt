package org.calnenor.pmjay.operator

/** The operator APIs, on the host of the meta-transaction and OTP-sender URLs. */
object Constants {
    private const val API = "https://api.service.example/"
    const val CURRENTBankRequest = API + "bank/names/1.0"
    const val CURRENTBankIfscRequest = API + "bank/ifsc/1.0"
    const val CURRENTAadharBaseOTP = API + "aadhaar/otp/2.0"
    const val CURRENTVerifyAadharBaseOTP = API + "aadhaar/otp/verify/2.0"
    const val CURRENTFaceAuth = API + "aadhaar/faceauth/2.0"
    const val CURRENTBioAuth = API + "aadhaar/bioauth/2.0"
    const val CURRENTUpdateKyc = API + "operator/updatekyc/1.0"
}
