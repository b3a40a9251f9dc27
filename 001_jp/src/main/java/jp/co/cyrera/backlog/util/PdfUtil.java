/*
 * Recognizes PDF file names by their lowercased extension and maps them to the PDF MIME type,
 * returning an empty string for anything else.
 */
package jp.co.cyrera.backlog.util;

public class PdfUtil {

	public static final String[] PDF_EXT_LIST = new String[]{ "pdf"  };

	public static final boolean isPdfFileName(String fileName) {
		String ext = PathUtil.getExtension(fileName);
		for(String pdfExt: PDF_EXT_LIST){
			if (pdfExt.equals(ext)) {
				return true;
			}
		}
		return false;
	}


	public static final String getContentType(String fileName) {
		if (isPdfFileName(fileName)) {
			return "application/pdf";
		} else {
			return "";
		}
	}

	private PdfUtil() {
	}

}
