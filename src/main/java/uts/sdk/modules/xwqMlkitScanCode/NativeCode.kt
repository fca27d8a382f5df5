package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.console
import java.nio.charset.Charset

object NativeCode {
		// Re-decodes text whose bytes were read as ISO-8859-1 as GBK
		fun stringCharsetFormate(str: String?): String {
			// A null input gives an empty string.
			var res = "";
			if (str != null) {
				console.log(str);
				// ISO-8859-1 maps each char to one byte, recovering the raw bytes.
				res = String(str.toByteArray(Charsets.ISO_8859_1) ?: byteArrayOf(), Charset.forName("GBK"));
			}
			return res;
		}

}
