// Replacement of the ML Kit barcode scanning library, written for this module: decodes with ZXing.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect
import com.google.zxing.Result
import com.google.zxing.client.result.*
import com.google.zxing.client.result.ParsedResultType.*

/** One code found in an image; the typed field of its [valueType], if it has one, is set, the others are null. */
class Barcode internal constructor(
	val rawValue: String?,
	val displayValue: String?,
	val format: Int,
	val valueType: Int,
	private val boundingBox: Rect?,
	val url: UrlBookmark? = null,
	val wifi: WiFi? = null,
	val email: Email? = null,
	val phone: Phone? = null,
	val contactInfo: ContactInfo? = null,
) {
	/** In the image's coordinates. */
	fun getBoundingBox(): Rect? = boundingBox

	data class UrlBookmark(val title: String?, val url: String?)

	/** [encryptionType]: 1 open, 2 WPA, 3 WEP. */
	data class WiFi(val ssid: String?, val password: String?, val encryptionType: Int)
	data class Email(val address: String?, val subject: String?, val body: String?)
	data class Phone(val number: String?)
	data class PersonName(val formattedName: String?)
	// Unlike ML Kit, where addresses are Address objects, addresses here are plain strings.
	class ContactInfo(
		val name: PersonName?,
		val organization: String?,
		val title: String?,
		val addresses: List<String>,
		val emails: List<Email>,
		val urls: Array<String?>?,
	)

	companion object {
		const val FORMAT_UNKNOWN = -1
		const val FORMAT_ALL_FORMATS = 0
		const val FORMAT_CODE_128 = 1
		const val FORMAT_CODE_39 = 2
		const val FORMAT_CODE_93 = 4
		const val FORMAT_CODABAR = 8
		const val FORMAT_DATA_MATRIX = 16
		const val FORMAT_EAN_13 = 32
		const val FORMAT_EAN_8 = 64
		const val FORMAT_ITF = 128
		const val FORMAT_QR_CODE = 256
		const val FORMAT_UPC_A = 512
		const val FORMAT_UPC_E = 1024
		const val FORMAT_PDF417 = 2048
		const val FORMAT_AZTEC = 4096

		const val TYPE_UNKNOWN = 0
		const val TYPE_CONTACT_INFO = 1
		const val TYPE_EMAIL = 2
		const val TYPE_ISBN = 3
		const val TYPE_PHONE = 4
		const val TYPE_PRODUCT = 5
		const val TYPE_SMS = 6
		const val TYPE_TEXT = 7
		const val TYPE_URL = 8
		const val TYPE_WIFI = 9
		const val TYPE_GEO = 10
		const val TYPE_CALENDAR_EVENT = 11
		const val TYPE_DRIVER_LICENSE = 12

		/** Sorts ZXing's [result] into a value type and its typed field. */
		internal fun from(result: Result, format: Int, box: Rect?): Barcode {
			val p = ResultParser.parseResult(result)
			val raw = result.text
			// Unlike ML Kit, an SMS, GEO or CALENDAR result gets its value type here but no typed
			// field to go with it. TYPE_DRIVER_LICENSE is never produced.
			val type = when (p.type) {
				ADDRESSBOOK -> TYPE_CONTACT_INFO
				EMAIL_ADDRESS -> TYPE_EMAIL
				PRODUCT -> TYPE_PRODUCT
				URI -> TYPE_URL
				TEXT -> TYPE_TEXT
				GEO -> TYPE_GEO
				TEL -> TYPE_PHONE
				SMS -> TYPE_SMS
				CALENDAR -> TYPE_CALENDAR_EVENT
				WIFI -> TYPE_WIFI
				ISBN -> TYPE_ISBN
				else -> TYPE_UNKNOWN
			}
			return Barcode(
				raw, p.displayResult.ifEmpty { raw }, format, type, box,
				url = (p as? URIParsedResult)?.let { UrlBookmark(it.title, it.uri) },
				wifi = (p as? WifiParsedResult)?.let {
					val e = it.networkEncryption.orEmpty()
					WiFi(it.ssid, it.password, if (e.equals("WEP", true)) 3 else if (e.isEmpty() || e.equals("nopass", true)) 1 else 2)
				},
				email = (p as? EmailAddressParsedResult)?.let { Email(it.tos?.firstOrNull(), it.subject, it.body) },
				phone = (p as? TelParsedResult)?.let { Phone(it.number) },
				contactInfo = (p as? AddressBookParsedResult)?.let { c ->
					ContactInfo(
						c.names?.firstOrNull()?.let(::PersonName), c.org, c.title, c.addresses.orEmpty().filterNotNull(),
						c.emails.orEmpty().map { Email(it, null, null) }, c.getURLs(),
					)
				},
			)
		}
	}
}
