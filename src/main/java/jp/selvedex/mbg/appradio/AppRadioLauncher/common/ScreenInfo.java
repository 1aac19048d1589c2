package jp.selvedex.mbg.appradio.AppRadioLauncher.common;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Screen facts: the resolution code, the insets of the phone's picture and whether the phone
 * model is supported, from the DeviceInfo XML of the additional-file server:
 * <pre>
 * &lt;deviceinfo date="2024-04-01"&gt;
 *   &lt;device model="Pixel 7" left="0" right="0" top="24" bottom="0" support="true"/&gt;
 * &lt;/deviceinfo&gt;
 * </pre>
 * The server's base address is the one the app sets, unless the system property
 * {@value #SERVER_PROPERTY} names another (e.g. http://127.0.0.1:8080/).
 */
public class ScreenInfo {

	public static final String SERVER_PROPERTY = "appradio.fileserver";
	static final String XML_NAME = "DeviceInfo.xml";

	public static int SCREEN_RESOULUTION = 0;
	public static int nLeft = 0;
	public static int nRight = 0;
	public static int nTop = 0;
	public static int nBottom = 0;
	public static String AppInfo_updateDate = "";
	public static String DeviceInfo_updateDate = "";

	private static volatile boolean sDeviceSupport = false;
	private static final ScreenInfo sInstance = new ScreenInfo();
	private volatile String mPath = "";

	public static ScreenInfo instance() {
		return sInstance;
	}

	public static boolean getDeviceSupport() {
		return sDeviceSupport;
	}

	/** Base address of the additional-file server, ending with '/'. */
	public void setPath(String path) {
		String server = System.getProperty(SERVER_PROPERTY);
		mPath = (server != null && server.length() > 0) ? server : path;
		if (!mPath.endsWith("/")) {
			mPath += "/";
		}
	}

	public String getPath() {
		return mPath;
	}

	/** Address of the DeviceInfo XML. */
	public String getXmlFile() {
		return mPath + XML_NAME;
	}

	/** Applies the entry for deviceModel from the saved copy of xmlFileName; no copy, no change. */
	public void setScreenPramaByLocFile(Context context, String xmlFileName, String deviceModel)
			throws IOException, XmlPullParserException {
		File file = new File(getDirectory(context), xmlFileName);
		if (!file.exists()) {
			return;
		}
		InputStream in = new FileInputStream(file);
		try {
			apply(in, deviceModel);
		} finally {
			in.close();
		}
	}

	/**
	 * Downloads the XML from url and applies the entry for deviceModel; a file that parses is saved
	 * as the local copy, the former copy kept as its _backup.
	 */
	public void setScreenPramaByDevice(String url, String deviceModel, Context context)
			throws IOException, XmlPullParserException {
		byte[] data = download(url);
		apply(new ByteArrayInputStream(data), deviceModel);
		File dir = getDirectory(context);
		File file = new File(dir, XML_NAME);
		if (file.exists()) {
			File backup = new File(dir, XML_NAME + "_backup");
			backup.delete();
			file.renameTo(backup);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private void apply(InputStream in, String deviceModel) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		String date = null;
		boolean found = false;
		int left = 0, right = 0, top = 0, bottom = 0;
		boolean support = false;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			if ("deviceinfo".equals(parser.getName())) {
				date = parser.getAttributeValue(null, "date");
			} else if (!found && "device".equals(parser.getName())
					&& deviceModel != null && deviceModel.equals(parser.getAttributeValue(null, "model"))) {
				found = true;
				left = toInt(parser.getAttributeValue(null, "left"));
				right = toInt(parser.getAttributeValue(null, "right"));
				top = toInt(parser.getAttributeValue(null, "top"));
				bottom = toInt(parser.getAttributeValue(null, "bottom"));
				support = "true".equals(parser.getAttributeValue(null, "support"));
			}
		}
		DeviceInfo_updateDate = date != null ? date : "";
		nLeft = left;
		nRight = right;
		nTop = top;
		nBottom = bottom;
		sDeviceSupport = support;
	}

	private static int toInt(String value) throws XmlPullParserException {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new XmlPullParserException("not a number: " + value);
		}
	}

	private static byte[] download(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Same folder as the debug menu uses: the files dir path followed by "xml". */
	private static File getDirectory(Context context) {
		File dir = new File(context.getFilesDir().getAbsolutePath() + "xml");
		dir.mkdirs();
		return dir;
	}
}
