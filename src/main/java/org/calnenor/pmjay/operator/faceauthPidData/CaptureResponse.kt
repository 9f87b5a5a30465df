package org.calnenor.pmjay.operator.faceauthPidData

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** The Face RD app's PidData reply: its Resp error code, and the XML that goes on to face authentication. */
class CaptureResponse private constructor(private val xml: String, private val errCode: String) {

    val isSuccess: Boolean
        get() = errCode == "0"

    fun toXML(): String = xml

    companion object {
        fun fromXML(xml: String?): CaptureResponse {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml ?: throw IllegalArgumentException("no PidData")))
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Resp") {
                    return CaptureResponse(xml, parser.getAttributeValue(null, "errCode") ?: "")
                }
            }
            throw IllegalArgumentException("PidData without Resp")
        }
    }
}
