package com.ixnodor.agent.app;

import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Holds the injection switch of the Ant agent and the settings of the config file
 * (assets/ixnodor-mobile.xml):
 *
 * <pre>
 * &lt;ixnodor&gt;
 *     &lt;appKey&gt;demo-key&lt;/appKey&gt;
 *     &lt;uploadUrl&gt;http://127.0.0.1:8810/upload&lt;/uploadUrl&gt;
 *     &lt;autoUpload&gt;true&lt;/autoUpload&gt;
 * &lt;/ixnodor&gt;
 * </pre>
 */
public class InjectManager {

	public static boolean isInject = false;

	private static String appKey = null;
	private static String uploadUrl = null;
	private static boolean autoUpload = false;

	/**
	 * Only resolves JDK classes; dx's process does not hold the app's classes.
	 */
	private static final URLClassLoader loader = new URLClassLoader(new URL[0]);

	/**
	 * Reads the config file at path. A missing element reads as empty, and autoUpload as off.
	 */
	public static void parseAntXml(String path) throws Exception {
		Document doc = StringUtil.getDocument(path);
		XPath xpath = XPathFactory.newInstance().newXPath();
		appKey = xpath.evaluate("ixnodor/appKey", doc).trim();
		uploadUrl = xpath.evaluate("ixnodor/uploadUrl", doc).trim();
		autoUpload = Boolean.parseBoolean(xpath.evaluate("ixnodor/autoUpload", doc).trim());
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getUploadUrl() {
		return uploadUrl;
	}

	public static boolean getAutoUpload() {
		return autoUpload;
	}

	/**
	 * Called by the rewritten dx for every class it reads. The class comes back rewritten while
	 * isInject is on, and unchanged when rewriting fails, so dx goes on.
	 */
	public static byte[] agentInject(String name, byte[] bytes) {
		if (!isInject) {
			return bytes;
		}
		try {
			return ClassRewriter.rewriteBytes(loader, name, bytes, null, true);
		} catch (Exception e) {
			LogUtils.Log("agentInject -------- " + name + " exception : " + e.toString(), true);
			return bytes;
		}
	}
}
