/*
 * Stand-in for the remote web service (part of stubs/server): the files it makes. DOCX templates
 * with {QuestionName} placeholders and QR-code image placeholders, documents rendered in the
 * output types the app asks for (Word, Excel, PDF, HTML), and JPEG images and thumbnails.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds and fills the documents. Every method works on bytes, so nothing touches the disk.
 */
final class Documents {

	static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	static final String PDF = "application/pdf";
	static final String HTML = "text/html";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
	private static final Pattern PARAGRAPH = Pattern.compile("<w:p[ >].*?</w:p>", Pattern.DOTALL);
	private static final Pattern TEXT = Pattern.compile("<w:t[^>]*>(.*?)</w:t>", Pattern.DOTALL);
	private static final String W_NS = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
		+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
		+ " xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\""
		+ " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
		+ " xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\"";
	private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

	private Documents() {
	}

	/**
	 * A DOCX with one paragraph per entry, and, when qrText is given, a 150x150 QR-code image of
	 * that text after them.
	 */
	static byte[] docx(List<String> paragraphs, String qrText) throws Exception {
		StringBuilder body = new StringBuilder();
		for (String p : paragraphs) {
			body.append("<w:p><w:r><w:t xml:space=\"preserve\">").append(escape(p)).append("</w:t></w:r></w:p>");
		}
		Map<String, byte[]> parts = new LinkedHashMap<>();
		StringBuilder types = new StringBuilder(XML_DECL
			+ "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
			+ "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
			+ "<Default Extension=\"xml\" ContentType=\"application/xml\"/>");
		if (qrText != null) {
			types.append("<Default Extension=\"png\" ContentType=\"image/png\"/>");
			// 150 px at 96 dpi, in EMU
			String emu = "1428750";
			body.append("<w:p><w:r><w:drawing><wp:inline><wp:extent cx=\"").append(emu).append("\" cy=\"").append(emu)
				.append("\"/><wp:docPr id=\"1\" name=\"QR\"/><a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">")
				.append("<pic:pic><pic:nvPicPr><pic:cNvPr id=\"1\" name=\"qr.png\"/><pic:cNvPicPr/></pic:nvPicPr>")
				.append("<pic:blipFill><a:blip r:embed=\"rIdQr\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>")
				.append("<pic:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"").append(emu).append("\" cy=\"").append(emu)
				.append("\"/></a:xfrm><a:prstGeom prst=\"rect\"/></pic:spPr></pic:pic></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>");
			parts.put("word/_rels/document.xml.rels", utf8(XML_DECL
				+ "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
				+ "<Relationship Id=\"rIdQr\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/image1.png\"/>"
				+ "</Relationships>"));
			parts.put("word/media/image1.png", qrPng(qrText, 150));
		}
		types.append("<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>");
		parts.put("[Content_Types].xml", utf8(types.toString()));
		parts.put("_rels/.rels", utf8(XML_DECL
			+ "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
			+ "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/>"
			+ "</Relationships>"));
		parts.put("word/document.xml", utf8(XML_DECL + "<w:document " + W_NS + "><w:body>" + body + "<w:sectPr/></w:body></w:document>"));
		return zip(parts);
	}

	/**
	 * The template with each {Name} in its text replaced by values.get(Name), or by nothing when
	 * the name has no value.
	 */
	static byte[] fill(byte[] docx, Map<String, String> values) throws IOException {
		Map<String, byte[]> parts = unzip(docx);
		String doc = new String(parts.get("word/document.xml"), StandardCharsets.UTF_8);
		Matcher m = PLACEHOLDER.matcher(doc);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : escape(v)));
		}
		m.appendTail(sb);
		parts.put("word/document.xml", utf8(sb.toString()));
		return zip(parts);
	}

	/**
	 * The text of each paragraph of a DOCX.
	 */
	static List<String> paragraphs(byte[] docx) throws IOException {
		String doc = new String(unzip(docx).get("word/document.xml"), StandardCharsets.UTF_8);
		List<String> list = new ArrayList<>();
		Matcher p = PARAGRAPH.matcher(doc);
		while (p.find()) {
			StringBuilder sb = new StringBuilder();
			Matcher t = TEXT.matcher(p.group());
			while (t.find()) {
				sb.append(unescape(t.group(1)));
			}
			if (sb.length() > 0) {
				list.add(sb.toString());
			}
		}
		return list;
	}

	/**
	 * One row per line; a line "label: value" fills two cells.
	 */
	static byte[] xlsx(List<String> lines) throws IOException {
		StringBuilder rows = new StringBuilder();
		int r = 1;
		for (String line : lines) {
			int i = line.indexOf(": ");
			rows.append("<row r=\"").append(r).append("\">").append(cell("A" + r, i < 0 ? line : line.substring(0, i)));
			if (i >= 0) {
				rows.append(cell("B" + r, line.substring(i + 2)));
			}
			rows.append("</row>");
			r++;
		}
		Map<String, byte[]> parts = new LinkedHashMap<>();
		parts.put("[Content_Types].xml", utf8(XML_DECL
			+ "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
			+ "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
			+ "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
			+ "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
			+ "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
			+ "</Types>"));
		parts.put("_rels/.rels", utf8(XML_DECL
			+ "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
			+ "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/>"
			+ "</Relationships>"));
		parts.put("xl/workbook.xml", utf8(XML_DECL
			+ "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
			+ "<sheets><sheet name=\"Report\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"));
		parts.put("xl/_rels/workbook.xml.rels", utf8(XML_DECL
			+ "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
			+ "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/>"
			+ "</Relationships>"));
		parts.put("xl/worksheets/sheet1.xml", utf8(XML_DECL
			+ "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>" + rows + "</sheetData></worksheet>"));
		return zip(parts);
	}

	/**
	 * A PDF with the lines in Helvetica, 60 lines a page.
	 */
	static byte[] pdf(List<String> lines) {
		List<String> objects = new ArrayList<>();
		int pages = Math.max(1, (lines.size() + 59) / 60);
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder text = new StringBuilder("BT /F1 10 Tf 12 TL 50 800 Td");
			for (String line : lines.subList(p * 60, Math.min(lines.size(), p * 60 + 60))) {
				text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
			}
			text.append(" ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
				+ (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + latin1(text.toString()).length + " >>\nstream\n" + text + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets) {
			sb.append(String.format("%010d 00000 n \n", off));
		}
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	static byte[] html(List<String> lines) {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		sb.append(lines.isEmpty() ? "" : escape(lines.get(0))).append("</title></head><body>");
		for (String line : lines) {
			sb.append("<p>").append(escape(line)).append("</p>");
		}
		return utf8(sb.append("</body></html>").toString());
	}

	/**
	 * A square PNG of a QR code holding text.
	 */
	static byte[] qrPng(String text, int size) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * A 320x240 JPEG showing a label.
	 */
	static byte[] jpeg(String label) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x3A6EA5));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(label, 16, 126);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The image scaled to fit w x h (keeping its aspect when asked), as a JPEG; bytes that are
	 * not an image come back unchanged.
	 */
	static byte[] thumbnail(byte[] data, int w, int h, boolean keepAspect) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) {
			return data;
		}
		int tw = w;
		int th = h;
		if (keepAspect) {
			double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
			tw = Math.max(1, (int) Math.round(src.getWidth() * scale));
			th = Math.max(1, (int) Math.round(src.getHeight() * scale));
		}
		BufferedImage img = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static String imageType(byte[] data) {
		if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P') {
			return "image/png";
		}
		return "image/jpeg";
	}

	private static String cell(String ref, String text) {
		return "<c r=\"" + ref + "\" t=\"inlineStr\"><is><t>" + escape(text) + "</t></is></c>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = latin1(s);
		out.write(b, 0, b.length);
	}

	static byte[] zip(Map<String, byte[]> parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			zip.putNextEntry(new ZipEntry(part.getKey()));
			zip.write(part.getValue());
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	private static Map<String, byte[]> unzip(byte[] data) throws IOException {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
				out.write(buf, 0, n);
			}
			parts.put(e.getName(), out.toByteArray());
		}
		return parts;
	}
}
